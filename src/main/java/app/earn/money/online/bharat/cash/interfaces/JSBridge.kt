/*
 * Exposes native Android features to JavaScript running in a CustomWebView. Each interface method
 * logs its call and then hands off to app utilities, the permission helper, or the callbacks held
 * in actionCallback and authTaskListener. Synchronous calls return strings, booleans or Gson-built
 * JSON straight to the page. Longer work goes through runAsync, which finds one of the suspend
 * methods by name and runs it off the main thread. jsResolve then stores the outcome in
 * runAsyncResults and invokes a page callback, after which the page pulls the value with
 * runAsyncResult. Launch intent data is stored by setIntentData and handed out once by
 * getIntentData.
 */
package app.earn.money.online.bharat.cash.interfaces

import ai.bitlabs.sdk.BitLabsSDK
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.os.bundleOf
import app.earn.money.online.bharat.cash.attribution.InstallTrackingHelper
import app.earn.money.online.bharat.cash.callback.DynamicLinkCallback
import app.earn.money.online.bharat.cash.models.AppUsageDataParams
import app.earn.money.online.bharat.cash.models.AuthActionCallback
import app.earn.money.online.bharat.cash.models.DynamicLinkData
import app.earn.money.online.bharat.cash.models.FraudCheckParams
import app.earn.money.online.bharat.cash.models.IntentConstants
import app.earn.money.online.bharat.cash.models.IntentData
import app.earn.money.online.bharat.cash.models.JSIVersion
import app.earn.money.online.bharat.cash.models.NotificationData
import app.earn.money.online.bharat.cash.models.OfferwallProvider
import app.earn.money.online.bharat.cash.ui.custom.webview.CustomWebView
import app.earn.money.online.bharat.cash.utils.AppUtils
import app.earn.money.online.bharat.cash.utils.DeviceIdentificationUtils
import app.earn.money.online.bharat.cash.utils.IncentUtils
import app.earn.money.online.bharat.cash.utils.PermissionHelper
import app.earn.money.online.bharat.cash.utils.Preferences
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEventsLogger
import app.earn.money.online.bharat.cash.utils.appography.AppographyUtils
import app.earn.money.online.bharat.cash.utils.dynamiclink.FirebaseDynamicLinkHelper
import app.earn.money.online.bharat.cash.utils.encryption.EncryptionUtils
import app.earn.money.online.bharat.cash.utils.fraud.FraudDetector
import app.earn.money.online.bharat.cash.utils.logger.Logger
import app.earn.money.online.bharat.cash.utils.logger.Logger.TAG
import app.earn.money.online.bharat.cash.utils.offerwalls.AdjoeHelper
import app.earn.money.online.bharat.cash.utils.share
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.functions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * WebView calls JavascriptInterface methods on its own background thread, not the UI thread, which
 * is why view work below is posted to webView.
 */
class JSBridge(
  private val context: Context,
  private val webView: CustomWebView,
  private val permissionHelper: PermissionHelper
) {
  
  companion object {
    /**
     * Version string reported by getJSIVersion together with the number 0.
     */
    const val JSI_VERSION = "0.0.2"
  }
  
  /**
   * Assigned by the host; while it is null, the UI actions that go through it do nothing.
   */
  var actionCallback: WebViewActionCallback? = null
  /**
   * Set through setupGoogleAuthTaskListener; signIn and signOut do nothing until then.
   */
  private var authTaskListener: AuthActionCallback? = null
  /**
   * Keyed by the page-chosen rand token; a concurrent map because IO coroutines write it while the
   * bridge thread reads and removes entries.
   */
  internal var runAsyncResults = ConcurrentHashMap<String, String>()
  /**
   * Replaced with a fresh instance each time getIntentData reads it, so its data is delivered only
   * once.
   */
  private var intentData = IntentData()
  
  @JavascriptInterface fun showReviewDialog() {
    debugLogJSICalls("showReviewDialog")
    actionCallback?.showReviewDialog()
  }
  
  @JavascriptInterface fun updateSwipeRefreshState(isEnabled: Boolean) {
    debugLogJSICalls("updateSwipeRefreshState", isEnabled)
    actionCallback?.isSwipeRefreshEnabled(isEnabled)
  }
  
  @JavascriptInterface fun registerLifecycleListener(functionName: String) {
    debugLogJSICalls("registerLifecycleListener", functionName)
    actionCallback?.registerLifecycleObserver(functionName)
  }
  
  @JavascriptInterface fun unregisterLifecycleListener(functionName: String) {
    debugLogJSICalls("unregisterLifecycleListener", functionName)
    actionCallback?.unregisterLifecycleObserver(functionName)
  }
  
  @JavascriptInterface fun closeApp() {
    debugLogJSICalls("closeApp")
    actionCallback?.closeApp()
  }
  
  @JavascriptInterface fun clearBrowserHistory() {
    debugLogJSICalls("clearBrowserHistory")
    // clearHistory is a view call, so it is posted to the UI thread instead of running on the
    // bridge thread.
    webView.post {
      webView.clearHistory()
    }
  }
  
  @JavascriptInterface fun getAppUrl(): String {
    debugLogJSICalls("getAppUrl")
    return "https://webview.app.example/"
  }
  
  @JavascriptInterface fun isDebugEnabled(): Boolean {
    debugLogJSICalls("isDebugEnabled")
    return false
  }
  
  @JavascriptInterface fun showToast(message: String) {
    debugLogJSICalls("showToast", message)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
  }
  
  @JavascriptInterface fun signIn(authProvider: String) {
    debugLogJSICalls("signIn", authProvider)
    authTaskListener?.signIn(authProvider)
  }
  
  @JavascriptInterface fun signOut() {
    debugLogJSICalls("signOut")
    authTaskListener?.signOut()
  }
  
  @JavascriptInterface fun getJSIVersion(): String {
    // Serialises JSIVersion built from 0 and JSI_VERSION; unlike the other methods, this call is
    // not logged.
    return Gson().toJson(JSIVersion(0, JSI_VERSION))
  }
  
  @JavascriptInterface fun getProfileId(): String {
    debugLogJSICalls("getProfileId")
    return Preferences.noAuthProfileId
  }
  
  @JavascriptInterface fun getAppMeta(androidPackageName: String): String? {
    debugLogJSICalls("getAppMeta", androidPackageName)
    // When AppUtils finds no metadata, the page receives null rather than a JSON string.
    return AppUtils.getAppMeta(androidPackageName)?.let {
      Gson().toJson(it)
    }
  }
  
  @JavascriptInterface fun getDeviceMeta(): String {
    debugLogJSICalls("getDeviceMeta")
    val metaData = AppUtils.getDeviceMeta()
    return Gson().toJson(metaData)
  }
  
  @JavascriptInterface fun getDeviceIdentifiers(): String {
    debugLogJSICalls("getDeviceIdentifiers")
    // Blocks the bridge thread until the suspend lookup finishes, so the page receives the JSON as
    // a plain return value.
    return runBlocking {
      val deviceIdentifiers = DeviceIdentificationUtils.getTrackingInfo()
      Gson().toJson(deviceIdentifiers)
    }
  }
  
  @JavascriptInterface fun launchUrlCCT(url: String) {
    // Opens the URL in a Custom Tab with default builder settings; this call is not logged.
    val customTabsIntent = CustomTabsIntent.Builder().build()
    customTabsIntent.launchUrl(context, Uri.parse(url))
  }
  
  @JavascriptInterface fun launchUrl(url: String) {
    debugLogJSICalls("launchUrl", url)
    IncentUtils.launchUrl(context, url)
  }
  
  @JavascriptInterface fun launchApp(androidPackageName: String): Boolean {
    debugLogJSICalls("launchApp", androidPackageName)
    return AppUtils.launchApp(androidPackageName)
  }
  
  @JavascriptInterface fun isAppInstalled(androidPackageName: String): Boolean {
    debugLogJSICalls("isAppInstalled", androidPackageName)
    return AppUtils.isAppInstalled(androidPackageName, true)
  }
  
  @JavascriptInterface fun getAppForegroundTime(packageName: String, startTime: Long, endTime: Long): Long {
    debugLogJSICalls("getAppForegroundTime", packageName, startTime, endTime)
    return runBlocking {
      AppUtils.getAppInForegroundTime(packageName, startTime, endTime)
    }
  }
  
  @JavascriptInterface fun getInstalledPackages(includeSystemApps: Boolean): String {
    debugLogJSICalls("getInstalledPackages", includeSystemApps)
    return Gson().toJson(AppographyUtils.getAllPackages(includeSystemApps))
  }
  
  @JavascriptInterface fun getPackageName(): String {
    return "app.earn.money.online.bharat.cash"
  }
  
  @JavascriptInterface fun initOfferwall(offerwallProvider: String, sdkToken: String, userId: String) {
    // The log records the provider and user id but not sdkToken.
    debugLogJSICalls("initOfferwall", offerwallProvider, userId)
    // The provider must match the enum constant name exactly, for example "ADJOE"; any other
    // string does nothing.
    when(offerwallProvider) {
      OfferwallProvider.ADJOE.name -> AdjoeHelper.init(context, sdkToken, userId)
      OfferwallProvider.BITLABS.name -> BitLabsSDK.init(context, sdkToken, userId)
    }
  }
  
  @JavascriptInterface fun launchOfferwall(offerwallProvider: String) {
    debugLogJSICalls("launchOfferwall", offerwallProvider)
    when(offerwallProvider) {
      OfferwallProvider.ADJOE.name -> AdjoeHelper.startOfferwall(context)
      OfferwallProvider.BITLABS.name -> BitLabsSDK.show(context)
    }
  }
  
  @JavascriptInterface fun logEvent(eventName: String, params: String?) {
    debugLogJSICalls("logEvent", eventName, params)
    val bundle = bundleOf()
    params?.let {
      // A null or empty params string logs the event with an empty bundle.
      if(params.isNotEmpty()) {
        val jsonObj = Gson().fromJson(params, JsonObject::class.java)
        for (key in jsonObj.keySet()) {
          // JsonElement.toString renders JSON text, so {"a":"x","b":2} gives a as "x" with its
          // quotes kept and b as 2.
          bundle.putString(key, jsonObj.get(key).toString())
        }
      }
    }
    AnalyticsEventsLogger.logEvent(eventName, bundle)
  }
  
  @JavascriptInterface fun addUserParamsAnalytics(key: String, value: String) {
    debugLogJSICalls("addUserParamsAnalytics", key, value)
    AnalyticsEventsLogger.setUserParams(key, value)
  }
  
  @JavascriptInterface fun shareText(subject: String, message: String) {
    debugLogJSICalls("shareText", subject, message)
    context.share(message, subject)
  }
  
  @JavascriptInterface fun checkPermission(permission: String): String {
    debugLogJSICalls("checkPermission", permission)
    // Returns the enum constant name of the permission state, which the page compares as a string.
    return permissionHelper.checkPermissions(permission).name
  }
  
  @JavascriptInterface fun getPermission(permission: String) {
    debugLogJSICalls("getPermission", permission)
    permissionHelper.getPermissions(permission)
  }
  
  @JavascriptInterface fun encrypt(userId: String, data: String): String? {
    return EncryptionUtils.encryptBody(userId, data)
  }
  
  @JavascriptInterface fun getIntentData(): String {
    debugLogJSICalls("getIntentData")
    val data = Gson().toJson(intentData)
    // Reset after serialising, so a second call returns an empty IntentData.
    intentData = IntentData()
    return data
  }
  
  @JavascriptInterface fun openAppSettings(androidPackageName: String, settingPageConstant: String) {
    AppUtils.openAppSettings(context, androidPackageName, settingPageConstant)
  }
  
  // Calls the suspend function named funcName on a background scope; the result is stored
  // under rand and the page is told through "<rand>.callback(isSuccess)".
  @JavascriptInterface fun runAsync(rand: String, funcName: String, params: String? = null) {
    debugLogJSICalls("runAsync", rand, funcName, params)
    // Searches every function of the runtime class and takes the first with a matching name; an
    // unknown name does nothing and the page never gets a callback.
    val func = this::class.functions.firstOrNull { it.name == funcName }
    if (func != null) {
      // A new scope is created for each call and is never cancelled by the bridge.
      val scope = CoroutineScope(Dispatchers.IO)
      scope.launch {
        try {
          // With null params only the receiver is passed, so the target must take no argument, or
          // exactly one String when params is given; an argument mismatch throws and takes the
          // failure path.
          val result = if(params == null) func.callSuspend(this@JSBridge) else
            func.callSuspend(this@JSBridge, params)
          // A result that is not a String fails the cast and is reported through the failure path.
          jsResolve(rand, true, result as String)
        } catch (e: Exception) {
          // On failure, the stored result is the full stack trace text.
          jsResolve(rand, false, e.stackTraceToString())
        }
      }
    }
  }
  
  @JavascriptInterface fun runAsyncResult(rand: String): String? {
    debugLogJSICalls("runAsyncResult", rand)
    val result = runAsyncResults[rand]
    // Read and remove, so each result can be fetched only once; a second call with the same rand
    // returns null.
    runAsyncResults.remove(rand)
    return result
  }
  
  suspend fun performFraudChecks(params: String): String {
    debugLogJSICalls("performFraudChecks", params)
    val gson = Gson()
    // Only checkList is taken from the parsed FraudCheckParams.
    val checkList = gson.fromJson(params, FraudCheckParams::class.java).checkList
    val fraudDetector = FraudDetector()
    return gson.toJson(fraudDetector.validateFraud(checkList))
  }
  
  suspend fun getInstallReferrerData(): String {
    debugLogJSICalls("getInstallReferrerData")
    return withContext(Dispatchers.IO) {
      // Waits for the referrer task; a failed task throws, and runAsync reports that as a failure.
      InstallTrackingHelper.getInstallReferrerData().await()
    }
  }
  
  suspend fun getAppUsageData(jsonParams: String): String {
    debugLogJSICalls("getAppUsageData", jsonParams)
    val params = Gson().fromJson(jsonParams, AppUsageDataParams::class.java)
    // startTime and endTime come from the parsed JSON and are passed unchanged.
    return Gson().toJson(AppographyUtils.getAppUsageData(params.startTime, params.endTime))
  }
  
  suspend fun getFCMToken(): String {
    debugLogJSICalls("getUpdatedFCMToken")
    // A failed token task throws from await, and runAsync turns that into a false callback.
    return Firebase.messaging.token.await()
  }
  
  suspend fun generateDynamicLink(paramsJson: String): String? {
    debugLogJSICalls("generateDynamicLink", paramsJson)
    val params = Gson().fromJson(paramsJson, DynamicLinkData::class.java)
    // Turns the callback-based link helper into a suspend call that resumes with the URL or with
    // the exception.
    return suspendCancellableCoroutine { continuation ->
      FirebaseDynamicLinkHelper.createNewDynamicLink(params.url, params.dynamicLinkBaseUrl, object : DynamicLinkCallback {
        override fun onSuccess(url: String) = continuation.resume(url)

        override fun onFailed(exception: Exception?) =
          continuation.resumeWithException(exception ?: IllegalStateException("Dynamic link creation failed"))
      })
    }
  }
  
  internal fun debugLogJSICalls(methodName: String, vararg args: Any?) {
    // Each argument is rendered with toString, so null appears as "null".
    val argsStr = args.joinToString(" , ") { it.toString() }
    Logger.d(TAG, "function: $methodName arguments: $argsStr")
  }
  
  internal fun jsResolve(rand: String, isSuccess: Boolean, result: String) {
    // The result is stored before the callback runs, so the page can call runAsyncResult from
    // inside its callback; rand "r1" with success produces "r1.callback(true)".
    runAsyncResults[rand] = result
    val callbackFuncName = "$rand.callback($isSuccess)"
    webView.post {
      webView.runJsSafely(rand, callbackFuncName) { success, _ ->
        if (success) {
          debugLogJSICalls("jsResolve", rand, isSuccess, result)
        } else {
          // If the page callback could not run, the stored result is dropped so the map does not
          // keep it.
          runAsyncResults.remove(rand)
          debugLogJSICalls("jsResolve", rand, "Function removed. Skipping callback")
        }
      }
    }
  }
  
  fun fireGoogleSignInCallback(isSignIn: Boolean, isSuccess: Boolean, dataOrError: String) {
    val callBackFunc = if(isSignIn) "signInGoogleCallback" else "signOutGoogleCallback"
    // quote escapes the text and wraps it in double quotes, making it a valid JS string literal;
    // a"b becomes "a\"b".
    val jsResultCallBackSafe = JSONObject.quote(dataOrError)
    // A successful sign-in with data tok yields javascript:signInGoogleCallback(true, "tok").
    val jsCode = "javascript:$callBackFunc($isSuccess, $jsResultCallBackSafe)"
    webView.post {
      webView.loadUrl(jsCode)
    }
    debugLogJSICalls("fireGoogleSignInCallback", isSignIn, isSuccess, dataOrError)
  }
  
  fun setupGoogleAuthTaskListener(authTaskListener: AuthActionCallback) {
    // Until this is called, the signIn and signOut interface methods have no effect.
    this.authTaskListener = authTaskListener
  }
  
  fun setIntentData(bundle: Bundle?) {
    // A null bundle sets deepLink to null, overwriting any earlier value.
    intentData.deepLink = bundle?.getString(IntentConstants.DEEP_LINK)
    val entityId = bundle?.getString(IntentConstants.NOTIFICATION_ENTITIY_ID)
    val entityType = bundle?.getString(IntentConstants.NOTIFICATION_ENTITIY_TYPE)
    // A NotificationData is built when either the id or the type is non-empty; when both are null
    // or empty, notification is cleared.
    intentData.notification = if(entityId.isNullOrEmpty() && entityType.isNullOrEmpty()) null else {
      NotificationData(entityId, entityType)
    }
  }
}
