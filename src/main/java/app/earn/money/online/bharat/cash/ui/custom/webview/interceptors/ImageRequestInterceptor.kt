/*
 * Serves image requests from a WebView out of locally stored files: favicon requests get an empty
 * 204 reply, URLs whose text contains a known image extension are mapped to a MIME type and
 * answered from the file ImageUtils returns, and anything else yields null so the WebView loads it
 * normally.
 */
package app.earn.money.online.bharat.cash.ui.custom.webview.interceptors

import android.content.Context
import android.webkit.WebResourceResponse

import app.earn.money.online.bharat.cash.utils.images.ImageUtils

import java.io.FileInputStream

class ImageRequestInterceptor(private val context: Context) {

    fun intercept(url: String) : WebResourceResponse? {

        if (url.contains("/favicon.ico")) {
            return WebResourceResponse("text/html", "UTF-8", 204, "NO CONTENT", emptyMap(), null)
        }

        // Extensions are matched anywhere in the URL, ignoring case, in this order, so
        // "a.png?x=.jpg" is treated as JPEG.
        val imageType: String = if (url.contains(".jpg", true) || url.contains(".jpeg", true)) {
            "JPEG"
        } else if (url.contains(".png", true)) {
            "PNG"
        } else if (url.contains(".webp", true)) {
            "WEBP"
        } else if (url.contains(".gif", true)) {
            "GIF"
        } else {
            return null
        }

        // now pick MIME based on the actual type we determined
        val mimeType = when (imageType) {
            "JPEG" -> "image/jpg"
            "PNG" -> "image/png"
            "WEBP" -> "image/webp"
            "GIF" -> "image/gif"
            else -> return null
        }

        // then load and return the WebResourceResponse
        val localImage = ImageUtils.loadImageAsFile(context, url)
            ?: return null

        return WebResourceResponse(mimeType, "UTF-8", FileInputStream(localImage))
    }
}
