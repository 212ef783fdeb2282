/*
 * Wraps the platform WebView with JavaScript, DOM storage, file access and database storage turned
 * on. It adds helpers that call a page function only after checking that window holds it. Page
 * functions can be registered by name, and once lifecycleEventObserver is added to a Lifecycle,
 * each event is passed through CustomWebViewUtils and runJsSafely to every registered function.
 * All checks and calls go through evaluateJavascript, so results arrive later as JSON-encoded
 * strings.
 */
package app.earn.money.online.bharat.cash.ui.custom.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.LifecycleEventObserver
import app.earn.money.online.bharat.cash.utils.logger.Logger
import app.earn.money.online.bharat.cash.utils.logger.Logger.TAG

@SuppressLint("SetJavaScriptEnabled")
class CustomWebView constructor(context: Context, attrs: AttributeSet?=null): WebView(context, attrs) {
    private val webUtils: CustomWebViewUtils = CustomWebViewUtils(this)
    val lifecycleEventObserver: LifecycleEventObserver
    private val lifecycleObservers: MutableSet<String>
    init {
        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
        }
        // Remote debugging is on only in debug builds, and this static call affects every WebView
        // in the process.
        setWebContentsDebuggingEnabled(Logger.DEBUG)
        // The registered names are read when an event fires, so names added after construction
        // still receive events.
        lifecycleEventObserver = LifecycleEventObserver { _, event ->
            webUtils.notifyLifecycleEvent(lifecycleObservers,event.name)
        }
        lifecycleObservers = mutableSetOf()
    }

    private fun runJs(command: String,resultListener: ((Boolean, String) -> Unit)? = null,){
        // Wrapping the command in a function that returns it makes evaluateJavascript hand back
        // the command's value as JSON.
        val jsStatement = "(function() { return $command; })();"
        evaluateJavascript(jsStatement) { result ->
            resultListener?.invoke(true, result)
        }
    }
    fun runJsSafely(
        functionName: String,
        command: String,
        resultListener: ((Boolean, String) -> Unit)? = null,
    ){
        // The listener's flag is true only if the function was found, and then the second argument
        // is the call's JSON result; otherwise it gets an empty string.
        isFunctionAvailable(functionName) { isAvailable ->
            if (isAvailable.toBoolean()) {
                runJs(command,resultListener)
            } else {
                resultListener?.invoke(false, "")
            }
        }
    }

    fun isFunctionAvailable(functionName: String,resultListener: ((String) -> Unit)? = null){
        // Any truthy window property passes this check, and the callback receives the string true
        // or false.
        val jsStatement = "(function() { if(window.$functionName){return true; }else{return false;}})();"
        evaluateJavascript(jsStatement,resultListener?.let { listener ->
            ValueCallback<String> { result ->
                listener.invoke(result)
            }
        })
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        super.loadUrl(url, additionalHttpHeaders)
    }

    fun callCustomBackHandler(listener: (Boolean) -> Unit) {
        isFunctionAvailable("onSystemBack") { isAvailable ->
            if (isAvailable.toBoolean()) {
                runJs("onSystemBack()")
                // Reports the back press as handled as soon as the page function is dispatched,
                // without waiting for its result.
                listener.invoke(true)
            } else {
                listener.invoke(false)
            }
        }
    }

    fun addLifecyleObserver(functionName: String){
        // Adding a name twice keeps one entry, so that function is still called only once per
        // event.
        lifecycleObservers.add(functionName)
        Logger.d(TAG,"lifecycleObservers size updated: ${lifecycleObservers.size}")
    }

    fun removeLifecycleObserver(functionName: String){
        lifecycleObservers.remove(functionName)
        Logger.d(TAG,"lifecycleObservers size updated: ${lifecycleObservers.size}")
    }

}
