/*
 * Puts the device and the ApiServer in one known state before each test and resets the app's
 * global state after it. runUntil and inBackground idle the main looper by hand, since work posted
 * to it here runs only when the test idles it, and they wait on real time for work done on other
 * threads.
 */
package app.earn.money.online.bharat.cash

import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStore
import standin.ApiServer
import standin.PlayStoreReferrer

/**
 * The device and the server as the app finds them: the app itself is created by Robolectric from
 * the manifest, and Koin is stopped after each test so that the next app can start it again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication

    @Before
    fun setUpDevice() {
        // The device creates the manifest's content providers when the process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        AndroidKeyStore.install()
        // The server is shared by the whole run, so what it recorded in the last test is cleared
        // here.
        server.installs.clear()
        server.guardPackages.clear()
        server.blockedTokens.clear()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b8e1c9a7d3e40")
        PlayStoreReferrer.install(app, "utm_source=google-play&utm_medium=organic")
        // Tests start with the integrity check off; one that needs it writes its own config over
        // this file.
        remoteConfig("""{"IS_PLAY_INTEGRITY_CHECK_ENABLED": false}""")
    }

    @After
    fun stopApp() {
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }

    fun remoteConfig(json: String?) {
        if (json == null) {
            // Clearing the property leaves remote config with no file to read, which BootTest uses
            // to make the config step fail.
            System.clearProperty(FirebaseRemoteConfig.LOCATION_PROPERTY)
        } else {
            val file = File(app.cacheDir, "remote-config.json").apply { writeText(json) }
            System.setProperty(FirebaseRemoteConfig.LOCATION_PROPERTY, file.path)
        }
    }

    /** Runs the main looper, as the device would, until [condition] holds. */
    fun runUntil(condition: () -> Boolean) {
        // Gives up after 20 s of real time, polling every 20 ms; the last assertTrue turns a
        // timeout into a test failure.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition not reached in time", condition())
    }

    /**
     * Runs [call] off the main thread, on a thread with a looper like the WebView's JavaBridge
     * thread, while the main looper runs.
     */
    fun <T> inBackground(whileWaiting: () -> Unit = {}, call: () -> T): T {
        var result: Result<T>? = null
        Thread {
            Looper.prepare()
            // An exception stays inside the Result and is rethrown on the test thread by
            // getOrThrow.
            result = runCatching(call)
        }.start()
        runUntil { whileWaiting(); result != null }
        return result!!.getOrThrow()
    }

    companion object {
        /** One API stand-in for the whole run, since ApiProvider reads its URL once. */
        val server: ApiServer by lazy { ApiServer().also { System.setProperty("api.base.url", it.baseUrl) } }
    }
}
