/*
 * Handles the WebView's requests for a file chooser and for full-screen views. File picks go to a
 * MediaFilePicker that is tied to the activity's lifecycle and result registry, and its answer
 * goes back through the WebView's callback. A full-screen view is shown by moving it into a
 * container and hiding the WebView. These steps are reversed when the page leaves full screen.
 */
package app.earn.money.online.bharat.cash.ui.custom.webview.clients

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import app.earn.money.online.bharat.cash.R
import app.earn.money.online.bharat.cash.utils.images.MediaFilePicker

class CustomWebChromeClient(private val activity: ComponentActivity) : WebChromeClient() {
    val mediaFilePicker: MediaFilePicker
    private val webView: WebView
    private var customView: View? = null
    private lateinit var customViewCallback: CustomViewCallback
    private val fullScreenContainer: FrameLayout

    init {
        mediaFilePicker = MediaFilePicker(activity.activityResultRegistry)
        activity.lifecycle.addObserver(mediaFilePicker)
        // Both views are looked up at construction, so the activity's content view must already be
        // set and must contain them.
        webView = activity.findViewById(R.id.webView)
        fullScreenContainer = activity.findViewById(R.id.fullscreenContainer)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        if (fileChooserParams==null || webView==null){
            return false
        }
        // An empty pick answers null, which the WebView takes as a cancelled choice, and it also
        // detaches the picker from the activity lifecycle.
        mediaFilePicker.setOnMediaPickedListener { files ->
            if (files.isNotEmpty()) {
                filePathCallback?.onReceiveValue(files.toTypedArray())
            } else {
                filePathCallback?.onReceiveValue(null)
                activity.lifecycle.removeObserver(mediaFilePicker)
            }
        }
        mediaFilePicker.selectMediaFiles(fileChooserParams.acceptTypes)
        // Returning true tells the WebView that filePathCallback will be answered later.
        return true
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one full-screen view is kept at a time, so a second request is dismissed at once.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback!!
        fullScreenContainer.addView(view)
        fullScreenContainer.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    override fun onHideCustomView() {
        fullScreenContainer.removeView(customView)
        fullScreenContainer.visibility = View.GONE
        webView.visibility = View.VISIBLE
        customView = null
        customViewCallback.onCustomViewHidden()
    }
}
