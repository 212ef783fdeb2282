/*
 * Tests the main activity's WebView shell. It feeds the webViewClient and webChromeClient
 * callbacks directly, using request and error to build small fake requests and errors. It checks
 * loading and analytics, error handling and the offline page, request interception, handing other
 * schemes to the system, back handling, lifecycle forwarding to page functions, the debug URL
 * panel, full-screen views, the file chooser and colours taken from the saved schema. Each test
 * opens the main screen itself before touching binding.
 */
package app.earn.money.online.bharat.cash

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import app.earn.money.online.bharat.cash.interfaces.JSBridge
import app.earn.money.online.bharat.cash.utils.Preferences
import com.pubscale.caterpillar.analytics.client.main.AnalyticsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppColorSchema

class WebShellTest : WebTestBase() {
    /**
     * A getter, so the client is read after openMain has built the WebView.
     */
    private val client get() = shadowOf(binding.webView).webViewClient

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    @Test
    fun loadsTheWebAppWithAnalyticsRefreshAndTheBridge() {
        openMain()
        assertEquals("https://webapp.example/", shadowOf(binding.webView).lastLoadedUrl)
        // Loading the start URL also logs a load-start event.
        assertEquals("webview_load_start", AnalyticsModule.events.last().first)
        assertEquals(JSBridge::class.java, bridge.javaClass)

        shadowOf(binding.webView).performSuccessfulPageLoadClientCallbacks()
        // The page becoming visible hides the loader and logs a stop event carrying a latency
        // value.
        client.onPageCommitVisible(binding.webView, "https://webapp.example/")
        assertEquals(View.GONE, binding.loader.visibility)
        assertEquals("webview_load_stop", AnalyticsModule.events.last().first)
        assertTrue(AnalyticsModule.events.last().second.containsKey("latency"))

        binding.swipeRefreshLayout.isRefreshing = true
        // A finished page ends any refresh in progress.
        client.onPageFinished(binding.webView, "https://webapp.example/")
        assertFalse(binding.swipeRefreshLayout.isRefreshing)
        val reloads = shadowOf(binding.webView).reloadInvocations
        // The refresh listener is private on SwipeRefreshLayout, so it is reached by reflection.
        // Firing it must reload the WebView exactly once.
        binding.swipeRefreshLayout.javaClass.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(binding.swipeRefreshLayout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        assertEquals(reloads + 1, shadowOf(binding.webView).reloadInvocations)
    }

    @Test
    fun mainFrameErrorsStopTheSpinnerAndConnectionErrorsShowTheOfflinePage() {
        openMain()
        val webView = binding.webView
        client.onPageStarted(webView, "https://webapp.example/", null)
        binding.swipeRefreshLayout.isRefreshing = true
        // An error on a subresource (not the main frame) leaves the spinner running.
        client.onReceivedError(webView, request("https://webapp.example/x.js", mainFrame = false), error(-2))
        assertTrue(binding.swipeRefreshLayout.isRefreshing)
        // A main-frame error with code -11 stops the spinner and logs an error event, but keeps
        // the current URL instead of showing the offline page.
        client.onReceivedError(webView, request("https://webapp.example/"), error(-11))
        assertFalse(binding.swipeRefreshLayout.isRefreshing)
        assertEquals("https://webapp.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals("webview_load_error", AnalyticsModule.events.last().first)

        // Main-frame errors -6, -2 and -8 before the page is visible replace it with the bundled
        // offline page.
        listOf(-6, -2, -8).forEach { code ->
            webView.loadUrl("https://webapp.example/")
            client.onPageStarted(webView, "https://webapp.example/", null)
            client.onReceivedError(webView, request("https://webapp.example/"), error(code))
            assertEquals("https://app.example/assets/html/no_internet.html", shadowOf(webView).lastLoadedUrl)
        }

        webView.loadUrl("https://webapp.example/")
        client.onPageStarted(webView, "https://webapp.example/", null)
        // Once the page has become visible, a later -2 error no longer swaps in the offline page.
        client.onPageCommitVisible(webView, "https://webapp.example/")
        client.onReceivedError(webView, request("https://webapp.example/"), error(-2))
        assertEquals("https://webapp.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bundledAssetsAndFaviconAreInterceptedAndOtherSchemesLeaveTheWebView() {
        openMain()
        val webView = binding.webView
        // Bundled asset URLs are served from the app's own files, such as the offline page text.
        val page = client.shouldInterceptRequest(webView, request("https://app.example/assets/html/no_internet.html"))!!
        assertTrue(page.data.reader().readText().contains("No internet connection"))
        // The favicon is answered with an empty 204. Other requests return null so the WebView
        // fetches them itself.
        assertEquals(204, client.shouldInterceptRequest(webView, request("https://webapp.example/favicon.ico"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(webView, request("https://webapp.example/app.js")))
        val image = java.io.File(app.cacheDir, "badge.png").apply {
            writeBytes(java.io.File("src/main/res/drawable/ic_notification.png").readBytes())
        }
        // A file URI is served with a MIME type matching the PNG and its exact bytes. The call
        // runs off the main thread.
        val intercepted = inBackground { client.shouldInterceptRequest(webView, request(Uri.fromFile(image).toString())) }!!
        assertEquals("image/png", intercepted.mimeType)
        assertTrue(intercepted.data.readBytes().contentEquals(image.readBytes()))

        // https stays in the WebView (false). A tel: link is handed to the system as ACTION_VIEW
        // and the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+911234567890")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:+911234567890", started.dataString)
    }

    @Test
    fun backGoesToThePageThenHistoryThenExitsOnASecondPress() {
        openMain()
        // When the page defines onSystemBack, back calls only that function.
        pageFunctions += "onSystemBack"
        activity.onBackPressedDispatcher.onBackPressed()
        playPage()
        assertEquals(listOf("onSystemBack()"), pageCommands)

        // Without the page function, back goes to WebView history while there is any.
        pageFunctions.clear()
        shadowOf(binding.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        playPage()
        assertEquals(1, shadowOf(binding.webView).goBackInvocations)

        // With no history, the first press only toasts; a second press finishes the activity.
        shadowOf(binding.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        playPage()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        playPage()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleEventsReachOnlyRegisteredPageFunctions() {
        openMain()
        pageFunctions += setOf("onLifecycle", "onOther")
        // Only registered names receive events, which are passed as the event name: pausing yields
        // onLifecycle("ON_PAUSE").
        bridge.registerLifecycleListener("onLifecycle")
        controller.pause()
        playPage()
        assertEquals(listOf("onLifecycle(\"ON_PAUSE\")"), pageCommands)

        // After unregistering, and with only a name the page does not define registered, resuming
        // adds no command.
        bridge.unregisterLifecycleListener("onLifecycle")
        bridge.registerLifecycleListener("notOnThePage")
        controller.resume()
        playPage()
        assertEquals(1, pageCommands.size)
    }

    @Test
    fun debugPanelLoadsAUrlAndSavesItForLater() {
        // The panel's text field opens filled with the saved debug URL.
        Preferences.setDebugWebUrl("https://saved.webapp.example/")
        openMain()
        binding.btnShowSettings.performClick()
        assertEquals(View.VISIBLE, binding.settings.visibility)
        assertEquals("https://saved.webapp.example/", binding.edittext.text.toString())

        binding.edittext.setText("https://dev.webapp.example/")
        binding.checkBoxSaveForFuture.isChecked = true
        // With the save box checked, Load both opens the URL and stores it, then hides the panel.
        binding.btnLoad.performClick()
        assertEquals("https://dev.webapp.example/", shadowOf(binding.webView).lastLoadedUrl)
        assertEquals("https://dev.webapp.example/", Preferences.getDebugWebUrl())
        assertEquals(View.GONE, binding.settings.visibility)

        binding.btnShowSettings.performClick()
        // Close hides the panel without loading anything.
        binding.btnClose.performClick()
        assertEquals(View.GONE, binding.settings.visibility)
    }

    @Test
    fun fullScreenViewReplacesTheWebViewOneAtATime() {
        openMain()
        val chrome = shadowOf(binding.webView).webChromeClient
        val video = View(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        // A custom view replaces the WebView: it goes into the full-screen container and the
        // WebView is hidden.
        chrome.onShowCustomView(video, callback)
        assertEquals(View.VISIBLE, binding.fullscreenContainer.visibility)
        assertEquals(video, binding.fullscreenContainer.getChildAt(0))
        assertEquals(View.GONE, binding.webView.visibility)

        // Showing a second view first hides the current one through its callback, so the container
        // never holds more than one child.
        chrome.onShowCustomView(View(activity), callback)
        assertEquals(1, hidden)
        assertEquals(1, binding.fullscreenContainer.childCount)

        // Hiding calls the callback again and gives the screen back to the WebView.
        chrome.onHideCustomView()
        assertEquals(2, hidden)
        assertEquals(View.GONE, binding.fullscreenContainer.visibility)
        assertEquals(View.VISIBLE, binding.webView.visibility)
    }

    @Test
    fun fileChooserAsksForMediaAndAnswersTheFilesPicked() {
        openMain()
        val chrome = shadowOf(binding.webView).webChromeClient
        // The answer starts as a non-null empty array, so a null after cancelling proves the
        // callback ran with null.
        var answer: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Returning true means the shell took the request and started a picker for result.
        assertTrue(chrome.onShowFileChooser(binding.webView, { answer = it }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/picked/1")
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(picked))
        // The picked content URI from the result data reaches the page's callback.
        assertEquals(listOf(picked), answer?.toList())

        chrome.onShowFileChooser(binding.webView, { answer = it }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, android.app.Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun colourSchemaPaintsTheBarsAndBackgrounds() {
        // The status bar uses deviceStatusBar and the root background uses defaultBackground.
        Preferences.setAppColorSchema(colorSchema = AppColorSchema(defaultBackground = "#202020", deviceStatusBar = "#101010"))
        openMain()
        assertEquals(Color.parseColor("#101010"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#202020"), (binding.root.background as ColorDrawable).color)
    }
}
