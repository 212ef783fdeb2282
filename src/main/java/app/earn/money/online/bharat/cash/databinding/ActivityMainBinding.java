// View binding for res/layout/activity_main.xml, written the way the view binding generator writes it.
package app.earn.money.online.bharat.cash.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.earn.money.online.bharat.cash.R;
import app.earn.money.online.bharat.cash.ui.custom.webview.CustomWebView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Keeps the main screen's views, found once by id: the web view, a SwipeRefreshLayout, a
 * full-screen FrameLayout, a loader, a settings LinearLayout, a text field, a checkbox and three
 * buttons. Each field is final and set only in the constructor, so a binding always points at one
 * inflated view tree.
 */
public final class ActivityMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnLoad;

  @NonNull
  public final Button btnShowSettings;

  @NonNull
  public final CheckBox checkBoxSaveForFuture;

  @NonNull
  public final EditText edittext;

  @NonNull
  public final FrameLayout fullscreenContainer;

  @NonNull
  public final CircularProgressIndicator loader;

  @NonNull
  public final LinearLayout settings;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Typed as the app's CustomWebView, so the view with id webView must be that class; otherwise
   * the cast made for this argument in bind throws ClassCastException.
   */
  @NonNull
  public final CustomWebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnLoad, @NonNull Button btnShowSettings,
      @NonNull CheckBox checkBoxSaveForFuture, @NonNull EditText edittext,
      @NonNull FrameLayout fullscreenContainer, @NonNull CircularProgressIndicator loader,
      @NonNull LinearLayout settings, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull CustomWebView webView) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnLoad = btnLoad;
    this.btnShowSettings = btnShowSettings;
    this.checkBoxSaveForFuture = checkBoxSaveForFuture;
    this.edittext = edittext;
    this.fullscreenContainer = fullscreenContainer;
    this.loader = loader;
    this.settings = settings;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.webView = webView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, nothing is attached and the root FrameLayout's
    // layout_ attributes are not applied; the caller attaches getRoot() itself.
    View root = inflater.inflate(R.layout.activity_main, null, false);
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Arguments must follow the constructor's order, which is alphabetical by id; swapping two of
    // the same type, such as two buttons, still compiles but binds the wrong view.
    return new ActivityMainBinding((FrameLayout) rootView,
        rootView.findViewById(R.id.btnClose),
        rootView.findViewById(R.id.btnLoad),
        rootView.findViewById(R.id.btnShowSettings),
        rootView.findViewById(R.id.checkBoxSaveForFuture),
        rootView.findViewById(R.id.edittext),
        rootView.findViewById(R.id.fullscreenContainer),
        rootView.findViewById(R.id.loader),
        rootView.findViewById(R.id.settings),
        rootView.findViewById(R.id.swipeRefreshLayout),
        rootView.findViewById(R.id.webView));
  }
}
