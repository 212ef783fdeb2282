/*
 * Starts BootActivity from the launcher intent against ApiServer and checks where its startup
 * chain leads: the profile id, attribution, remote config, the optional Play Integrity check, and
 * finally MainActivity with the web app URL and any deep link. Failure cases check the error text,
 * toast and retry button, and that a retry repeats only the step that failed. The integrity
 * shadow's token, error code and call count are reset before each test. The last test calls
 * BootViewModel's referrer and referral URL helpers directly.
 */
package app.earn.money.online.bharat.cash

import android.content.Intent
import android.net.Uri
import android.view.View
import app.earn.money.online.bharat.cash.network.service.InstallTrackingService
import app.earn.money.online.bharat.cash.ui.boot.BootActivity
import app.earn.money.online.bharat.cash.ui.boot.BootViewModel
import app.earn.money.online.bharat.cash.ui.web.MainActivity
import app.earn.money.online.bharat.cash.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import standin.ApiServer
import standin.PlayStoreReferrer
import standin.ShadowIntegrityManagerFactory
import unnamed.AppColorSchema

/**
 * The shadow replaces the Play Integrity manager factory, and Robolectric applies it only to the
 * instrumented package listed here.
 */
@Config(shadows = [ShadowIntegrityManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.integrity"])
class BootTest : AppTestBase() {
    /**
     * Carries the three referral values that boot turns into the referral deep link.
     */
    private val referralReferrer = "utm_source=share&userId=42&userName=asha&referralCode=R42"

    @Before
    fun integrity() {
        ShadowIntegrityManagerFactory.token = "integrity-token"
        ShadowIntegrityManagerFactory.errorCode = null
        ShadowIntegrityManagerFactory.prepareCalls = 0
    }

    private fun boot(configure: Intent.() -> Unit = {}): BootActivity {
        // configure adds extras or data to the real launcher intent before the activity is built
        // and set up.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(configure)
        return Robolectric.buildActivity(BootActivity::class.java, intent).setup().get()
    }

    private fun nextActivity(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in next as soon as one
        // appears.
        runUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun bootStoresProfileSendsAttributionAndOpensWebAppWithDeepLink() {
        PlayStoreReferrer.install(app, referralReferrer)
        val boot = boot { putExtra("entity_id", "9") }
        val main = nextActivity()

        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("https://webapp.example/", main.getStringExtra("WEB_APP_URL"))
        // Only userId, userName and referralCode reach the referral URL; utm_source does not.
        assertEquals("https://webview.example/referral?userId=42&userName=asha&referralCode=R42", main.getStringExtra("DEEP_LINK"))
        assertEquals("9", main.getStringExtra("entity_id"))
        assertTrue(boot.isFinishing)
        val profileId = Preferences.noAuthProfileId
        // The server records each profile under ANDROID_ID/package name, with the ANDROID_ID that
        // AppTestBase sets.
        assertEquals(server.profiles["5f2b8e1c9a7d3e40/${app.packageName}"], profileId)
        assertEquals(app.packageName, server.trackingData[profileId]!!["package_id"].asString)
    }

    @Test
    fun remoteConfigFailureShowsErrorAndRetryRestartsTheChain() {
        // With no config file the config step fails and boot stops on its error view.
        remoteConfig(null)
        val boot = boot()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val errorTv = boot.findViewById<android.widget.TextView>(R.id.errorTv)!!
        assertEquals(app.getString(R.string.something_went_wrong_please_retry), errorTv.text.toString())
        assertEquals(View.VISIBLE, boot.findViewById<View>(R.id.btnRetry)!!.visibility)
        assertEquals(View.GONE, boot.findViewById<View>(R.id.loaderView)!!.visibility)

        // A colour schema that doesn't parse leaves the built-in colours.
        remoteConfig("""{"app_color_schema": "not a schema"}""")
        boot.findViewById<View>(R.id.btnRetry)!!.performClick()
        // Retry hides the error before the chain runs again.
        assertEquals(View.GONE, errorTv.visibility)
        assertEquals(MainActivity::class.java.name, nextActivity().component?.className)
        assertEquals(AppColorSchema(), Preferences.appColorSchema)
    }

    @Test
    fun profileNetworkErrorShowsToastAndRetry() {
        val downServer = ApiServer().apply { stop() }
        val unreachable = Retrofit.Builder().baseUrl(downServer.baseUrl).build().create(InstallTrackingService::class.java)
        // This single replaces the app's InstallTrackingService for this test, and stopKoin in
        // AppTestBase drops it afterwards.
        loadKoinModules(module { single { unreachable } })
        val boot = boot()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong. Try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, boot.findViewById<View>(R.id.btnRetry)!!.visibility)
        // A failed profile call stores no id.
        assertEquals("", Preferences.noAuthProfileId)
    }

    @Test
    fun storedProfileIdSkipsTheProfileCall() {
        Preferences.noAuthProfileId = "stored-profile"
        // An unchanged profile count after boot shows no profile call was made.
        val profiles = server.profiles.size
        boot()
        assertEquals(MainActivity::class.java.name, nextActivity().component?.className)
        assertEquals(profiles, server.profiles.size)
        assertEquals("stored-profile", Preferences.noAuthProfileId)
    }

    @Test
    fun integrityCheckPassesThenOpensWebApp() {
        remoteConfig("""{"IS_PLAY_INTEGRITY_CHECK_ENABLED": true}""")
        ShadowIntegrityManagerFactory.token = "token-of-a-good-device"
        boot()
        val main = nextActivity()
        assertEquals("https://webapp.example/", main.getStringExtra("WEB_APP_URL"))
        // The server records the status it answered for each token.
        assertEquals(200, server.verdicts["token-of-a-good-device"])
    }

    @Test
    fun blockedDeviceOpensSuspiciousDevicePage() {
        remoteConfig("""{"IS_PLAY_INTEGRITY_CHECK_ENABLED": true}""")
        server.blockedTokens.add("token-of-a-blocked-device")
        ShadowIntegrityManagerFactory.token = "token-of-a-blocked-device"
        val boot = boot()
        assertEquals("https://webapp.example//suspicious-device", nextActivity().getStringExtra("WEB_APP_URL"))
        assertTrue(boot.isFinishing)
    }

    @Test
    fun integrityErrorsShowTheirMessageAndRetryRepeatsOnlyTheCheck() {
        remoteConfig("""{"IS_PLAY_INTEGRITY_CHECK_ENABLED": true}""")
        // With this error code set, boot shows the no-network message asserted below.
        ShadowIntegrityManagerFactory.errorCode = -3
        val boot = boot()
        val errorTv = boot.findViewById<android.widget.TextView>(R.id.errorTv)!!
        runUntil { errorTv.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_available_network_is_found_verify_your_connection), errorTv.text.toString())
        // Counted now so the end can show that the retries made no new profile call.
        val profiles = server.profiles.size

        // The server's own message: it rejects an empty token.
        ShadowIntegrityManagerFactory.errorCode = null
        ShadowIntegrityManagerFactory.token = ""
        // Hidden by hand so the next wait sees the retry's own error, not the one already on
        // screen.
        errorTv.visibility = View.GONE
        boot.findViewById<View>(R.id.btnRetry)!!.performClick()
        runUntil { errorTv.visibility == View.VISIBLE }
        assertEquals("Missing integrity token", errorTv.text.toString())

        ShadowIntegrityManagerFactory.token = "token-after-retry"
        boot.findViewById<View>(R.id.btnRetry)!!.performClick()
        assertEquals(MainActivity::class.java.name, nextActivity().component?.className)
        // One prepare call for the first boot and one for each of the two retries.
        assertEquals(3, ShadowIntegrityManagerFactory.prepareCalls)
        assertEquals(profiles, server.profiles.size)
    }

    @Test
    fun deepLinkComesFromDynamicLinkThenDataUriAndIsNoneWhenAValueIsMissing() {
        // A link parameter in the data URI is URL-decoded and used as the deep link.
        boot { data = Uri.parse("https://links.example/?link=https%3A%2F%2Fwebview.example%2Foffer%2F7") }
        assertEquals("https://webview.example/offer/7", nextActivity().getStringExtra("DEEP_LINK"))

        // The DATA_URI extra is decoded and its three referral values are rebuilt into the
        // referral URL.
        boot { putExtra("DATA_URI", Uri.encode("https://x.example/?userId=7&userName=ab&referralCode=R1")) }
        assertEquals("https://webview.example/referral?userId=7&userName=ab&referralCode=R1", nextActivity().getStringExtra("DEEP_LINK"))

        // With referralCode missing no referral URL is built, and MainActivity gets no DEEP_LINK
        // extra.
        boot { putExtra("DATA_URI", Uri.encode("https://x.example/?userId=7&userName=ab")) }
        val main = nextActivity()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertFalse(main.hasExtra("DEEP_LINK"))

        // Installed without the Play Store, the device has no install referrer to read.
        shadowOf(app.packageManager).deletePackage("com.android.vending")
        boot()
        assertFalse(nextActivity().hasExtra("DEEP_LINK"))
    }

    @Test
    fun referrerParsingAndReferralUrlFollowTheirDocumentedRules() {
        val viewModel = GlobalContext.get().get<BootViewModel>()
        // A key with no = maps to the empty string, k=x=y keeps only x, and a repeated key keeps
        // its last value.
        assertEquals(mapOf("a" to "1", "b" to ""), viewModel.parseReferrerParameters("a=1&b"))
        assertEquals(mapOf("k" to "x"), viewModel.parseReferrerParameters("k=x=y"))
        assertEquals(mapOf("a" to "2"), viewModel.parseReferrerParameters("a=1&a=2"))
        assertEquals(mapOf("" to ""), viewModel.parseReferrerParameters(""))
        // The space in the name is encoded as %20, and an empty or null value makes the builder
        // return null.
        assertEquals("https://webview.example/referral?userId=7&userName=a%20b&referralCode=R1",
            viewModel.buildReferralUrl("7", "a b", "R1"))
        assertNull(viewModel.buildReferralUrl("7", "", "R1"))
        assertNull(viewModel.buildReferralUrl(null, "ab", "R1"))
    }
}
