/*
 * Lists actions a web view host implements: swipe-refresh toggle, closing the app, a review
 * dialog, and lifecycle observers named by function.
 */
package app.earn.money.online.bharat.cash.interfaces

interface WebViewActionCallback {
    fun isSwipeRefreshEnabled(isEnabled: Boolean)
    fun closeApp()
    fun showReviewDialog()
    fun registerLifecycleObserver(functionName: String)
    fun unregisterLifecycleObserver(functionName: String)
}
