/*
 * Hosts a web app inside a WebView and connects it to native features. onCreate inflates the
 * binding, wires the JavaScript bridge, clients and back handling, then either restores saved
 * WebView state or loads the URL from the launching intent. Pages call into the activity through
 * the bridge object exposed as "Android". Native results such as Google sign-in flow back to the
 * page through the same bridge. Page callbacks from the web view client hide the loader, stop the
 * refresh spinner and log load latency between loadUrl and the first visible commit.
 */
package app.earn.money.online.bharat.cash.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import app.earn.money.online.bharat.cash.databinding.ActivityMainBinding
import app.earn.money.online.bharat.cash.interfaces.JSBridge
import app.earn.money.online.bharat.cash.interfaces.WebViewActionCallback
import app.earn.money.online.bharat.cash.models.AccountInfo
import app.earn.money.online.bharat.cash.models.AuthActionCallback
import app.earn.money.online.bharat.cash.models.IntentConstants
import app.earn.money.online.bharat.cash.ui.base.BaseActivity
import app.earn.money.online.bharat.cash.ui.custom.webview.WebViewListener
import app.earn.money.online.bharat.cash.ui.custom.webview.clients.CustomWebChromeClient
import app.earn.money.online.bharat.cash.ui.custom.webview.clients.CustomWebViewClient
import app.earn.money.online.bharat.cash.utils.PermissionHelper
import app.earn.money.online.bharat.cash.utils.Preferences
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEvents
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEventsLogger
import app.earn.money.online.bharat.cash.utils.appreview.AppReviewManager
import app.earn.money.online.bharat.cash.utils.auth.googlelogin.GoogleSignInHelper
import app.earn.money.online.bharat.cash.utils.logger.Logger
import app.earn.money.online.bharat.cash.utils.logger.Logger.TAG
import app.earn.money.online.bharat.cash.utils.toast
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate; every view access, including the lazy bridge, depends on this being
     * set first.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Marks the first press of the double-press exit; volatile because the reset runs on an IO
     * coroutine while reads happen on the main thread.
     */
    @Volatile
    var isBackPressedAlready = false
    /**
     * Set by loadUrl and cleared after the first logged commit; zero means no measurement is
     * pending.
     */
    private var webViewLoadStartTime: Long = 0L

    private val googleSignInHelper: GoogleSignInHelper by inject { parametersOf(this) }
    /**
     * An OK result from the Google sign-in screen is handed to the helper, which reports back
     * through the listener registered in onCreate. Any other result code goes straight to the page
     * as a failed sign-in with the code in brackets, e.g. "[0] Google login failed".
     */
    private val googleSignInContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                googleSignInHelper.handleContractData(result.data)
            } else {
                jsBridge.fireGoogleSignInCallback(
                    true,
                    false,
                    "[${result.resultCode}] Google login failed"
                )
            }
        }

    /**
     * Results are ignored here; the launcher exists so the permission helper can request
     * permissions.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val permissionHelper = PermissionHelper(this, requestPermissionLauncher)

    private val reviewManager: AppReviewManager by inject { parametersOf(this) }

    /**
     * Built on first use, which must come after binding is inflated because it takes the WebView.
     */
    private val jsBridge: JSBridge by lazy {
        JSBridge(this, binding.webView, permissionHelper)
    }


    /**
     * While enabled, steps back through WebView history. With no history left it disables itself
     * before delegating to the activity's default back handling, so that handling does not land
     * back in this callback.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                this.isEnabled = false
                this@MainActivity.onBackPressed()
            }
        }
    }

    private fun setupDebugView() {
        binding.btnShowSettings.visibility = View.GONE
    }

    private val customWebViewClient = CustomWebViewClient(this, object : WebViewListener {

        // Each finished page shows the WebView, stops the pull-to-refresh spinner and turns the
        // history callback back on.
        override fun onPageFinished(url: String) {
            showWebView()
            binding.swipeRefreshLayout.isRefreshing = false
            onBackPressedCallback.isEnabled = true
        }

        override fun onPageError() {
            binding.swipeRefreshLayout.isRefreshing = false
        }

        override fun onPageCommitVisible() {
            binding.loader.visibility = View.GONE
            // Only a load started by loadUrl is measured, and only once. E.g. a start at 1000 ms
            // and a commit at 1850 ms logs 850; the reset then means a swipe reload or a later
            // commit logs nothing.
            if (webViewLoadStartTime != 0L) {
                val latency = System.currentTimeMillis() - webViewLoadStartTime
                Logger.d(TAG, "Page load latency: $latency")
                AnalyticsEventsLogger.logEvent(AnalyticsEvents.WEBVIEW_LOAD_STOP, bundleOf().apply {
                    putLong("latency", latency)
                })
                webViewLoadStartTime = 0L
            }
        }
    })

    private fun registerGoogleSignInListener() {
        googleSignInHelper.registerListener(object : GoogleSignInHelper.Events {
            override fun onLinkSuccessful(account: GoogleSignInAccount) {
                // Packs the account into AccountInfo and sends it to the page as JSON; the string
                // template turns a null photo URL into the text "null".
                val res = account.run {
                    AccountInfo(idToken, email, displayName, "$photoUrl")
                }
                // Arguments are whether this is a sign-in (true) rather than a sign-out, whether
                // it succeeded, and the payload text.
                jsBridge.fireGoogleSignInCallback(
                    true,
                    true,
                    Gson().toJson(res) ?: ""
                )
            }

            override fun onLinkFailure(e: ApiException) {
                // A failure sends the full stack trace text as the payload.
                jsBridge.fireGoogleSignInCallback(
                    true,
                    false,
                    e.stackTraceToString()
                )
            }

            override fun onSignOutComplete(isSuccess: Boolean) {
                jsBridge.fireGoogleSignInCallback(false, isSuccess, "")
            }
        })
    }

    override fun setupViewModelObservers() {

    }

    override fun updateAppColorSchema() {
        super.updateAppColorSchema()
        // Color.parseColor throws on text it cannot parse, so the scheme values must be colour
        // strings such as "#FFFFFF".
        binding.root.setBackgroundColor(Color.parseColor(Preferences.appColorSchema.defaultBackground))
        binding.webView.setBackgroundColor(Color.parseColor(Preferences.appColorSchema.defaultBackground))
        binding.loader.setIndicatorColor(Color.parseColor(Preferences.appColorSchema.circularProgress))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupDebugView()
        binding.swipeRefreshLayout.setOnRefreshListener {
            binding.webView.reload()
        }
        // Setup must come before startWebView so the clients and the "Android" interface exist
        // before the first page loads.
        setupWebView()
        setupBackButtonLogic()
        startWebView(savedInstanceState)
        registerGoogleSignInListener()
    }

    /**
     * Start the webView with the initial link.
     */
    private fun startWebView(savedInstanceState: Bundle?) {
        // A saved bundle restores the WebView history written in onSaveInstanceState instead of
        // loading again. loadUrl is skipped, so no start time is set and no latency is logged.
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
        } else {
            val link = prepareAppLink()
            loadUrl(link)
        }
    }

    override fun setupViewClickListeners() {
        binding.btnShowSettings.setOnClickListener {
            showDebugSettings()
        }
    }

    private fun prepareAppLink(): String {
        // Falls back to the fixed address when the launching intent carries no web app URL.
        return intent.getStringExtra(IntentConstants.WEB_APP_URL) ?: "https://webview.webapp.example/"
    }

    private fun setupBackButtonLogic() {
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page gets the first chance at the back press; native handling runs only when
                // it reports false.
                binding.webView.callCustomBackHandler {
                    // The web page handled the back press itself
                    if (it) return@callCustomBackHandler
                    if (binding.webView.canGoBack()) {
                        isBackPressedAlready = false
                        binding.webView.goBack()
                    } else if (isBackPressedAlready) {
                        finish()
                    } else {
                        isBackPressedAlready = true
                        toast("Press back again to exit")
                        // Each first press starts its own timer that clears the flag once the
                        // window ends.
                        CoroutineScope(Dispatchers.IO).launch {
                            delay(2000)
                            isBackPressedAlready = false
                        }
                    }
                }
            }
        })
    }


    private fun setupJSBridge() {
        jsBridge.apply {
            // Native actions the page can trigger through the bridge.
            actionCallback = object : WebViewActionCallback {
                override fun showReviewDialog() {
                    reviewManager.showReviewDialog()
                }

                override fun isSwipeRefreshEnabled(isEnabled: Boolean) {
                    // Bridge methods are called off the main thread, so view changes are posted to
                    // the UI thread; the spinner is stopped before the gesture is enabled or
                    // disabled.
                    runOnUiThread {
                        binding.swipeRefreshLayout.isRefreshing = false
                        binding.swipeRefreshLayout.isEnabled = isEnabled
                    }
                }

                override fun registerLifecycleObserver(functionName: String) {
                    binding.webView.addLifecyleObserver(functionName)
                }

                override fun unregisterLifecycleObserver(functionName: String) {
                    binding.webView.removeLifecycleObserver(functionName)
                }

                override fun closeApp() {
                    finish()
                }
            }
            // Hands every launch extra, including the deep link, to the bridge for the page to
            // read.
            setIntentData(intent.extras)
            setupGoogleAuthTaskListener(object : AuthActionCallback {
                override fun signIn(authProvider: String) {
                    // Only the "GOOGLE" provider starts a sign-in; any other provider is logged
                    // and the page gets no reply.
                    if (authProvider == "GOOGLE") {
                        val signInIntent = googleSignInHelper.getSignInIntent()
                        googleSignInContract.launch(signInIntent)
                    } else {
                        Logger.d(TAG, "Auth provider not supported: $authProvider")
                    }

                }

                override fun signOut() {
                    googleSignInHelper.signOut()
                }
            })
        }
    }

    // region - WebView related

    private fun setupWebView() {
        // The bridge is configured before it is exposed, so its callbacks are in place for the
        // first page.
        setupJSBridge()
        binding.webView.apply {
            lifecycle.addObserver(lifecycleEventObserver)
            webViewClient = customWebViewClient
            webChromeClient = CustomWebChromeClient(this@MainActivity)
            addJavascriptInterface(jsBridge, "Android")
        }
    }

    private fun loadUrl(url: String) {
        // Every explicit load, debug loads included, restarts the latency measurement and logs the
        // start time.
        webViewLoadStartTime = System.currentTimeMillis()
        AnalyticsEventsLogger.logEvent(AnalyticsEvents.WEBVIEW_LOAD_START, bundleOf().apply {
            putLong("time", webViewLoadStartTime)
        })
        binding.webView.loadUrl(url)
    }

    private fun showWebView() {
        binding.webView.visibility = View.VISIBLE
    }

    private fun showLoader() {
        binding.webView.visibility = View.GONE
        binding.loader.visibility = View.VISIBLE
    }

    //endregion

    // region - Debug Configuration Views

    private fun showDebugSettings() {
        binding.settings.visibility = View.VISIBLE
        // Pre-fills the saved debug URL; the button listeners are set again each time the panel
        // opens.
        binding.edittext.setText(Preferences.getDebugWebUrl())

        binding.btnLoad.setOnClickListener {
            loadUrl(binding.edittext.text.toString())
            // The typed URL is loaded either way; it is persisted only when the box is checked.
            if (binding.checkBoxSaveForFuture.isChecked) {
                Preferences.setDebugWebUrl(binding.edittext.text.toString())
            }
            binding.settings.visibility = View.GONE
        }

        binding.btnClose.setOnClickListener {
            binding.settings.visibility = View.GONE
        }
    }

    // endregion

    // region - Activity Lifecycle Functions

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves WebView history into the same bundle that startWebView reads when the activity is
        // recreated.
        binding.webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // The history callback is active only while resumed; onPause turns it off and
        // onPageFinished turns it on again.
        onBackPressedCallback.isEnabled = true
    }

    override fun onPause() {
        onBackPressedCallback.isEnabled = false
        super.onPause()
    }

    // endregion

    companion object {
        fun startActivity(
            context: Context,
            webappLinkUrl: String,
            appLink: String?,
            extras: Bundle?
        ) {
            // Extras are merged last, so a key in extras that matches DEEP_LINK or WEB_APP_URL
            // replaces the value set above. A null appLink adds no deep link extra.
            val intent = Intent(context, MainActivity::class.java).apply {
                appLink?.let { putExtra(IntentConstants.DEEP_LINK, it) }
                putExtra(IntentConstants.WEB_APP_URL, webappLinkUrl)
                extras?.let { putExtras(it) }
            }
            context.startActivity(intent)
        }
    }

}
