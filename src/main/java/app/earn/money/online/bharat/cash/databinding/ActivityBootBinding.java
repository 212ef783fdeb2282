// View binding for res/layout/activity_boot.xml, written the way the view binding generator writes it.
package app.earn.money.online.bharat.cash.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import app.earn.money.online.bharat.cash.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Keeps the boot screen's views, found once by id, so callers reach the retry button, error text
 * and progress indicator without lookups of their own.
 */
public final class ActivityBootBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final TextView errorTv;

  @NonNull
  public final CircularProgressIndicator loaderView;

  private ActivityBootBinding(@NonNull LinearLayout rootView, @NonNull Button btnRetry,
      @NonNull TextView errorTv, @NonNull CircularProgressIndicator loaderView) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.errorTv = errorTv;
    this.loaderView = loaderView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBootBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, nothing is attached and layout_ attributes on the
    // root are not applied; the caller attaches getRoot() itself.
    View root = inflater.inflate(R.layout.activity_boot, null, false);
    return bind(root);
  }

  @NonNull
  public static ActivityBootBinding bind(@NonNull View rootView) {
    // The root must be a LinearLayout or the cast throws ClassCastException; each child is then
    // found by its id under that root.
    return new ActivityBootBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.btnRetry),
        rootView.findViewById(R.id.errorTv),
        rootView.findViewById(R.id.loaderView));
  }
}
