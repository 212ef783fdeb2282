/*
 * Checks each method of the web page's JavaScript bridge against the Android effect it must have:
 * toasts, started intents, permission answers, analytics records and JSON payloads. Before every
 * test, open clears the signed-in Google account, stores a profile id and opens the main screen
 * with a deep link and notification extras, so later reads of profile and intent data have known
 * values. install puts fake packages into the shadow package manager. runAsync drives the bridge's
 * two-step asynchronous protocol. Tests steer Google sign-in and Firebase messaging through static
 * fields on their shadows.
 */
package app.earn.money.online.bharat.cash

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.util.Base64
import androidx.core.os.bundleOf
import app.earn.money.online.bharat.cash.utils.Preferences
import app.earn.money.online.bharat.cash.utils.encryption.AES
import app.earn.money.online.bharat.cash.utils.toMd5
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonParser
import com.pubscale.caterpillar.analytics.client.main.AnalyticsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager
import standin.ShadowFirebaseMessaging
import standin.ShadowGoogleSignIn
import standin.ShadowGoogleSignInClient

/**
 * Robolectric applies shadows only to instrumented classes, so the Play services sign-in package
 * is listed here for the sign-in shadows to take effect.
 */
@Config(shadows = [ShadowGoogleSignIn::class, ShadowGoogleSignInClient::class, ShadowFirebaseMessaging::class],
    instrumentedPackages = ["com.google.android.gms.auth.api.signin"])
class JSBridgeTest : WebTestBase() {

    /**
     * A null account means every sign-in fails until a test sets one. The stored profile id is
     * what getProfileId must answer.
     */
    @Before
    fun open() {
        ShadowGoogleSignIn.account = null
        Preferences.noAuthProfileId = "profile-9"
        openMain(appLink = "https://webview.example/offer/7", extras = bundleOf("entity_id" to "offer-5", "entity_type" to "offer"))
    }

    /**
     * Registers a package with a fixed first install time, which getInstalledPackages reports as
     * install_time. FLAG_SYSTEM decides whether the user-apps listing drops it. With launchable
     * set, a MAIN/LAUNCHER activity is added so that a launch-intent lookup for the package finds
     * something. launchApp returns true only for such a package.
     */
    private fun install(packageName: String, system: Boolean = false, launchable: Boolean = false) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            firstInstallTime = 1_700_000_000_000
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        if (launchable) {
            val component = ComponentName(packageName, "$packageName.Main")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** runAsync as the page calls it: the page learns through <rand>.callback(ok), then reads the result once. */
    private var calls = 0

    /**
     * Adds rand to the page's functions so the bridge's callback lands on a defined function, then
     * plays the page until that callback appears. single fails if the callback came more than
     * once. ok is true only for exactly callback(true). The result is read once afterwards. Each
     * default rand is new (r1, r2, …), so results from earlier calls never collide.
     */
    private fun runAsync(function: String, params: String? = null, rand: String = "r${++calls}"): Pair<Boolean, String?> {
        pageFunctions += rand
        fromPage { bridge.runAsync(rand, function, params) }
        playPageUntil { pageCommands.any { it.startsWith("$rand.callback(") } }
        val ok = pageCommands.single { it.startsWith("$rand.callback(") } == "$rand.callback(true)"
        return ok to bridge.runAsyncResult(rand)
    }

    @Test
    fun uiActionsReachTheActivity() {
        // Passing false from the page disables pull-to-refresh on the layout itself.
        fromPage { bridge.updateSwipeRefreshState(false) }
        assertFalse(binding.swipeRefreshLayout.isEnabled)
        fromPage { bridge.showToast("Saved") }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        fromPage { bridge.clearBrowserHistory() }
        assertTrue(shadowOf(binding.webView).wasClearHistoryCalled())
        // The review dialog has no visible effect to check; the call only has to complete before
        // closeApp finishes the activity.
        fromPage { bridge.showReviewDialog() }
        fromPage { bridge.closeApp() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appAndDeviceInfo() {
        assertEquals("https://webview.app.example/", bridge.getAppUrl())
        assertFalse(bridge.isDebugEnabled())
        assertEquals("""{"code":0,"name":"0.0.2"}""", bridge.getJSIVersion())
        assertEquals("profile-9", bridge.getProfileId())
        assertEquals(app.packageName, bridge.getPackageName())

        val meta = JsonParser.parseString(bridge.getAppMeta(app.packageName)).asJsonObject
        assertEquals(app.packageName, meta["package_name"].asString)
        assertEquals("0.2.3", meta["app_version_name"].asString)
        assertNull(bridge.getAppMeta("not.installed.example"))
        // The API level comes from the device metadata JSON, not from a separate bridge call.
        assertEquals(35, JsonParser.parseString(bridge.getDeviceMeta()).asJsonObject["api_level"].asInt)
        // Unlike the plain getters above, this call runs through fromPage and its return value is
        // used.
        val identifiers = JsonParser.parseString(fromPage { bridge.getDeviceIdentifiers() }).asJsonObject
        assertEquals("5f2b8e1c9a7d3e40", identifiers["android_id"].asString)

        val intentData = JsonParser.parseString(bridge.getIntentData()).asJsonObject
        assertEquals("https://webview.example/offer/7", intentData["deep_link"].asString)
        assertEquals("offer-5", intentData["notification"].asJsonObject["entity_id"].asString)
        assertEquals("offer", intentData["notification"].asJsonObject["entity_type"].asString)
        // A second read gives an empty object, so deep link and notification data are handed to
        // the page only once.
        assertEquals("{}", bridge.getIntentData())
    }

    @Test
    fun launchesUrlsAppsSettingsAndSharing() {
        // Captures activities started from the activity. launchApp starts its intent from the
        // application instead, which is why the check at 130 reads shadowOf(app).
        val started = shadowOf(activity)
        bridge.launchUrlCCT("https://offers.example/")
        assertEquals(Uri.parse("https://offers.example/"), started.nextStartedActivity.data)
        bridge.launchUrl("https://offers.example/2")
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        install("com.partner.app", launchable = true)
        assertTrue(bridge.launchApp("com.partner.app"))
        assertEquals("com.partner.app", shadowOf(app).nextStartedActivity.component?.packageName)
        // A package with no launcher activity gives false, and nothing is started.
        assertFalse(bridge.launchApp("not.installed.example"))

        bridge.openAppSettings(app.packageName, "NOTIFICATIONS")
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // Only known settings kinds open a screen; "OTHER" starts nothing.
        bridge.openAppSettings(app.packageName, "OTHER")
        assertNull(started.nextStartedActivity)

        bridge.shareText("Join me", "Use code R42")
        // shareText starts a chooser. The actual ACTION_SEND intent with the text sits inside it
        // as EXTRA_INTENT.
        val share = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Use code R42", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun installedAppsAndUsage() {
        install("com.partner.app")
        install("com.android.systemtool", system = true)
        assertTrue(bridge.isAppInstalled("com.partner.app"))
        assertFalse(bridge.isAppInstalled("not.installed.example"))
        // With false, system-flagged packages are filtered out, leaving only the partner app.
        val userApps = JsonParser.parseString(bridge.getInstalledPackages(false)).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("com.partner.app"), userApps.map { it["package_name"].asString })
        assertEquals(1_700_000_000_000, userApps[0]["install_time"].asLong)
        val allApps = JsonParser.parseString(bridge.getInstalledPackages(true)).asJsonArray.map { it.asJsonObject["package_name"].asString }
        assertTrue(allApps.containsAll(listOf("com.partner.app", "com.android.systemtool")))
        // The app's own package is never listed, even when system apps are included.
        assertFalse(allApps.contains(app.packageName))

        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // Foreground time is taken from the usage stats record: 4,500 ms falls inside the queried
        // 0–10,000 window, so it is returned as is.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName("com.partner.app").setFirstTimeStamp(1_000).setLastTimeStamp(9_000).setTotalTimeInForeground(4_500).build())
        assertEquals(4_500, fromPage { bridge.getAppForegroundTime("com.partner.app", 0, 10_000) })

        // Events are resumed at 1,000, paused at 4,000 and resumed again at 6,000. This gives a
        // closed session of 1,000–4,000 (3,000 ms) and an open one that is closed at end_time
        // 10,000 (4,000 ms).
        listOf(1_000L to UsageEvents.Event.ACTIVITY_RESUMED, 4_000L to UsageEvents.Event.ACTIVITY_PAUSED,
            6_000L to UsageEvents.Event.ACTIVITY_RESUMED).forEach { (time, type) -> usage.addEvent("com.partner.app", time, type) }
        val (ok, sessions) = runAsync("getAppUsageData", """{"start_time":0,"end_time":10000}""")
        assertTrue(ok)
        assertEquals(listOf(listOf(1_000L, 4_000L, 3_000L), listOf(6_000L, 10_000L, 4_000L)),
            JsonParser.parseString(sessions).asJsonArray.map { s ->
                s.asJsonObject.let { listOf(it["startTime"].asLong, it["endTime"].asLong, it["duration"].asLong) } })
    }

    @Test
    fun offerwallOpensOnlyAfterInitWithAUserId() {
        // Launching before initOfferwall only toasts the not-ready message.
        fromPage { bridge.launchOfferwall("ADJOE") }
        assertEquals("Offer not ready. Try again after sometime.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // An empty user id leaves the offerwall not ready. The same toast appears and no activity
        // starts.
        fromPage { bridge.initOfferwall("ADJOE", "adj-token-55", "") }
        fromPage { bridge.launchOfferwall("ADJOE") }
        assertEquals("Offer not ready. Try again after sometime.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        ShadowToast.reset()
        // With a user id, launch starts an activity carrying that id as user_id, and no toast is
        // shown.
        fromPage { bridge.initOfferwall("ADJOE", "adj-token-55", "user-311") }
        fromPage { bridge.launchOfferwall("ADJOE") }
        assertEquals("user-311", shadowOf(activity).nextStartedActivity.getStringExtra("user_id"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // The second provider is only run through init and launch; the test asserts nothing about
        // it.
        fromPage { bridge.initOfferwall("BITLABS", "sdk-token", "user-1") }
        fromPage { bridge.launchOfferwall("BITLABS") }
    }

    @Test
    fun analyticsEventsAndUserParams() {
        // Each JSON field becomes a bundle entry stored as a string, so the number 50 is read back
        // as "50".
        fromPage { bridge.logEvent("offer_click", """{"offer_id":"o-5","points":50}""") }
        val (name, params) = AnalyticsModule.events.last()
        assertEquals("offer_click", name)
        assertEquals(setOf("offer_id", "points"), params.keySet())
        assertEquals("50", params.getString("points"))
        // Null params still log the event, with an empty bundle.
        fromPage { bridge.logEvent("app_open", null) }
        assertTrue(AnalyticsModule.events.last().second.isEmpty)

        fromPage { bridge.addUserParamsAnalytics("tier", "gold") }
        assertEquals("gold", AnalyticsModule.userProperties["tier"])
    }

    @Test
    fun permissionsForNotificationsAndUsageOnly() {
        // The notification answer follows whether the notification manager has notifications
        // enabled.
        assertEquals("GRANTED", bridge.checkPermission(Manifest.permission.POST_NOTIFICATIONS))
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("DENIED", bridge.checkPermission(Manifest.permission.POST_NOTIFICATIONS))
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // The usage-stats answer follows the app-ops mode for this uid and package: IGNORED gives
        // DENIED and ALLOWED gives GRANTED.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("DENIED", bridge.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals("GRANTED", bridge.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS))
        // Any permission other than these two is reported as NOT_SUPPORTED.
        assertEquals("NOT_SUPPORTED", bridge.checkPermission(Manifest.permission.CAMERA))

        // Notifications are asked for with a runtime permission request. Usage access has no such
        // request, so the usage access settings screen opens instead.
        fromPage { bridge.getPermission(Manifest.permission.POST_NOTIFICATIONS) }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        fromPage { bridge.getPermission(Manifest.permission.PACKAGE_USAGE_STATS) }
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun encryptDecryptsBackWithTheUsersKey() {
        // The output is URL-safe Base64 on one line.
        val encrypted = bridge.encrypt("user-7", """{"points":50}""")!!
        assertFalse(encrypted.contains("\n"))
        // The key comes from the user id hashed with toMd5 twice. Decrypting with it must give
        // back the original JSON.
        val key = AES.generateAESKey("user-7".toMd5().toMd5())
        assertEquals("""{"points":50}""", AES.decrypt(key, Base64.decode(encrypted, Base64.URL_SAFE)).decodeToString())
    }

    @Test
    fun googleSignInCancelledFailedAndSucceededReachThePage() {
        // Starts sign-in, feeds the captured request a result, then idles the main looper because
        // the page callback is posted. The page's answer is read as the last javascript: URL
        // loaded.
        fun signIn(resultCode: Int): String {
            fromPage { bridge.signIn("GOOGLE") }
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, resultCode, Intent())
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return shadowOf(binding.webView).lastLoadedUrl
        }
        // A cancelled result reports false with the fixed "[0]" failure message.
        assertEquals("javascript:signInGoogleCallback(false, \"[0] Google login failed\")", signIn(Activity.RESULT_CANCELED))
        // RESULT_OK without an account fails with the ApiException text passed through.
        assertTrue(signIn(Activity.RESULT_OK).startsWith("javascript:signInGoogleCallback(false, \"com.google.android.gms.common.api.ApiException"))
        ShadowGoogleSignIn.account = GoogleSignInAccount.fromAccount(Account("asha@example.com", "com.google"))
        val success = signIn(Activity.RESULT_OK)
        // With an account set, the callback reports true and carries the account's email.
        assertTrue(success, success.startsWith("javascript:signInGoogleCallback(true, ") && success.contains("asha@example.com"))

        fromPage { bridge.signOut() }
        // Sign-out answers asynchronously, so the page is played until its callback URL is loaded.
        playPageUntil { shadowOf(binding.webView).lastLoadedUrl == "javascript:signOutGoogleCallback(true, \"\")" }

        // Only GOOGLE starts a sign-in activity; APPLE starts nothing.
        fromPage { bridge.signIn("APPLE") }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun runAsyncReportsResultsOnceAndFailuresAsFalse() {
        // A fixed rand lets the next line show that a second read of the same result gives null.
        assertEquals(true to "utm_source=google-play&utm_medium=organic", runAsync("getInstallReferrerData", rand = "once"))
        assertNull(bridge.runAsyncResult("once"))
        // Fraud checks answer an object keyed by each check requested in check_list.
        assertEquals(true to """{"clone":true}""", runAsync("performFraudChecks", """{"check_list":["clone"]}"""))
        ShadowFirebaseMessaging.token = "fcm-registration-token-1"
        assertEquals(true to "fcm-registration-token-1", runAsync("getFCMToken"))
        // With no token, the call reports false. The error must not be the FirebaseApp
        // initialization message, so the failure comes from the token lookup itself.
        ShadowFirebaseMessaging.token = null
        val (ok, error) = runAsync("getFCMToken")
        assertFalse(ok)
        assertFalse(error!!, error.contains("FirebaseApp is not initialized"))

        // Without the page's callback function the result is dropped.
        fromPage { bridge.runAsync("gone", "getInstallReferrerData", null) }
        // The function is never registered on the page. The sleep gives the background work time
        // to finish, and playPage flushes any callback, yet no result is kept.
        Thread.sleep(300)
        playPage()
        assertNull(bridge.runAsyncResult("gone"))
    }

    @Test
    fun generateDynamicLinkBuildsALinkFromItsParams() {
        // The built link uses the base URL's host, carries the target as link and the app's
        // package as apn.
        val (ok, link) = runAsync("generateDynamicLink",
            """{"url":"https://webview.example/offer/7","dynamic_link_base_url":"https://bharatcash.links.example"}""")
        assertTrue(ok)
        val uri = Uri.parse(link)
        assertEquals("bharatcash.links.example", uri.host)
        assertEquals("https://webview.example/offer/7", uri.getQueryParameter("link"))
        assertEquals(app.packageName, uri.getQueryParameter("apn"))
    }
}
