/*
 * Applies the stored color schema to the status and navigation bars, then passes each
 * setContentView overload to the framework and finally calls the two abstract hooks. All three
 * overloads keep this order, so subclasses only implement the hooks and can rely on views existing
 * when they run.
 */
package app.earn.money.online.bharat.cash.ui.base

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import app.earn.money.online.bharat.cash.utils.Preferences

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Update the system status bar and navigation bar colors based on the current app color schema.
     * This method is called before the content view is set.
     */
    open fun updateAppColorSchema() {
        val window = this.window
        // Color.parseColor throws IllegalArgumentException for an unrecognised color string, so a
        // malformed schema value fails here, before any content is shown.
        window.statusBarColor =
            Color.parseColor(Preferences.appColorSchema.deviceStatusBar)
        window.navigationBarColor =
            Color.parseColor(Preferences.appColorSchema.deviceNavigationBar)
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        updateAppColorSchema()
        super.setContentView(layoutResID)
        // Hooks run after super so inflated views already exist.
        setupViewClickListeners()
        setupViewModelObservers()
    }

    override fun setContentView(view: View?) {
        updateAppColorSchema()
        super.setContentView(view)
        setupViewClickListeners()
        setupViewModelObservers()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        updateAppColorSchema()
        super.setContentView(view, params)
        setupViewClickListeners()
        setupViewModelObservers()
    }

    abstract fun setupViewClickListeners()

    abstract fun setupViewModelObservers()
}
