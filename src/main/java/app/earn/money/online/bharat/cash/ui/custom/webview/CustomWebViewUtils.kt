/*
 * Sends one lifecycle event name to each registered page function, as name("EVENT"), but only if
 * the page defines it.
 */
package app.earn.money.online.bharat.cash.ui.custom.webview

class CustomWebViewUtils(private val webView: CustomWebView) {
    fun notifyLifecycleEvent(lifecycleObservers: Set<String>,lifecycleEvent: String) {
        lifecycleObservers.forEach { functionName ->
            webView.runJsSafely(functionName,"${functionName}(\"$lifecycleEvent\")")
        }
    }
}
