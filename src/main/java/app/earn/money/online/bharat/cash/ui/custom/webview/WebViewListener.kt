/*
 * Callbacks through which the WebView client reports main-frame errors and page progress.
 */
package app.earn.money.online.bharat.cash.ui.custom.webview

interface WebViewListener {
    fun onPageError()
    fun onPageCommitVisible()
    fun onPageFinished(url: String)
}
