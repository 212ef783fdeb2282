/*
 * Steers page loading for the WebView. It serves app assets and resources from a fixed asset
 * domain, lets an image interceptor answer other requests, keeps http and https links in the
 * WebView and hands other schemes to the system. It tracks whether the current page has drawn
 * anything yet, so a connection failure before that point swaps in the bundled no-internet page.
 * Main-frame errors, page finish and the first visible commit are passed to the WebViewListener.
 */
package app.earn.money.online.bharat.cash.ui.custom.webview.clients

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.webkit.WebViewAssetLoader
import app.earn.money.online.bharat.cash.ui.custom.webview.WebViewListener
import app.earn.money.online.bharat.cash.ui.custom.webview.interceptors.ImageRequestInterceptor
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEvents
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEventsLogger
import app.earn.money.online.bharat.cash.utils.logger.Logger

class CustomWebViewClient(private val context: Context,private val listener:WebViewListener) : WebViewClient() {
    /**
     * Requests to the asset domain under /assets/ and /res/ are answered from the app's assets and
     * resources, and other requests get null here.
     */
    private val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .setDomain("app.example")
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .addPathHandler("/res/", WebViewAssetLoader.ResourcesPathHandler(context))
        .build()
    /**
     * This stays false from the start of each page load until its content first commits visible.
     */
    private var isPageVisible =false

    override fun onPageFinished(view: WebView?, url: String) {
        super.onPageFinished(view, url)
        listener.onPageFinished(url)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        if (request?.url == null) {
            return super.shouldInterceptRequest(view, request)
        }
        // Bundled files take priority over the image interceptor, and a request that neither of
        // them answers loads normally.
        assetLoader.shouldInterceptRequest(request.url)?.let { return it }
        ImageRequestInterceptor(context).intercept(request.url.toString())?.let {return it }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        Logger.d("WebViewError", "ErrorCode: ${error?.errorCode} Error: ${error?.description} FailingUrl: ${request?.url} isForMainFrame: ${request?.isForMainFrame}")
        if (request != null) {
            // The offline page replaces the load only for connect, host lookup or timeout errors
            // on the main frame, and only while nothing of the page is visible yet.
            if (request.isForMainFrame && listOf(ERROR_CONNECT, ERROR_HOST_LOOKUP, ERROR_TIMEOUT).contains(error?.errorCode) && isPageVisible == false && view != null) {
                view.loadUrl("https://app.example/assets/html/no_internet.html")
            }
        }
        // Subresource errors are only logged, while main-frame errors also notify the listener and
        // record an analytics event with the code, description, frame flag and URL.
        if (request!=null && request.isForMainFrame){
            listener.onPageError()
            val params = bundleOf()
            params.putString("error_code",error?.errorCode.toString())
            params.putString("error_desc", error?.description.toString())
            params.putString("is_main_frame",request.isForMainFrame.toString())
            params.putString("url",request.url.toString())
            AnalyticsEventsLogger.logEvent(
                AnalyticsEvents.WEBVIEW_LOAD_ERROR,params
            )
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val url = request?.url ?: return false
        // For example, an https link returns false so the WebView loads it, while a tel: link
        // opens through the system and returns true. If no activity handles the link, the
        // exception is caught and false lets the WebView try it.
        return if (url.toString().startsWith("http://") || url.toString()
                .startsWith("https://")
        ) {
            false
        } else try {
            val intent = Intent(Intent.ACTION_VIEW, url)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isPageVisible =false
    }

    override fun onPageCommitVisible(view: WebView?, url: String) {
        super.onPageCommitVisible(view, url)
        listener.onPageCommitVisible()
        isPageVisible =true
    }
}
