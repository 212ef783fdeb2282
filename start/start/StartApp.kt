// The start: runs the app under Robolectric (the host) the way a device would, from its launcher.
// Not a test. Inputs are system properties (see README.md):
//   start.referrer      the install referrer the Play Store stand-in answers (default: an organic install)
//   start.dataUri       the DATA_URI extra of the launcher intent (URL-encoded)
//   start.remoteConfig  a remote config JSON file (or URL); without it remote config fails
//   start.androidId     the device's ANDROID_ID
//   start.guardList     comma-separated packages on the API stand-in's guard list
//   start.gaid          Play services' advertising id (default: no Play services)
//   start.integrityToken the token the Play Store's integrity service answers (default: no such service)
//   start.blockedTokens comma-separated integrity tokens the API stand-in answers 423 for
//   start.out           where the screenshots go (target/start)
package start

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.earn.money.online.bharat.cash.utils.Preferences
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStore
import standin.ApiServer
import standin.PlayStoreReferrer
import standin.ShadowAdvertisingIdClient
import standin.ShadowIntegrityManagerFactory

/**
 * Runs under Robolectric with native drawing, so the screenshots hold real pixels, on a 360 by 640
 * dp screen, with the shadows that answer advertising-id and integrity lookups from the values
 * start sets.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = [ShadowAdvertisingIdClient::class, ShadowIntegrityManagerFactory::class])
class StartApp {
    private val out = File(System.getProperty("start.out", "target/start"))
    /**
     * Alarms already printed, keyed by trigger time and PendingIntent, so each is reported once
     * unless it is set again for another time.
     */
    private val alarmsSeen = mutableSetOf<Pair<Long, Any?>>()

    @Test
    fun start() {
        // The device and the server, as the app finds them; the app itself was created by
        // Robolectric from the manifest.
        val app = RuntimeEnvironment.getApplication()
        // Robolectric starts no content providers by itself, so Firebase's init provider is
        // created here, before the first activity runs.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        AndroidKeyStore.install()
        PlayStoreReferrer.install(app, System.getProperty("start.referrer", "utm_source=google-play&utm_medium=organic"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID,
            System.getProperty("start.androidId", "7c1f4a9e2b6d8035"))
        ShadowAdvertisingIdClient.gaid = System.getProperty("start.gaid")
        ShadowIntegrityManagerFactory.token = System.getProperty("start.integrityToken")
        val server = ApiServer()
        server.guardPackages.addAll(list("start.guardList"))
        server.blockedTokens.addAll(list("start.blockedTokens"))
        System.setProperty("api.base.url", server.baseUrl)
        System.getProperty("start.remoteConfig")?.let {
            // A path that exists is handed on as its absolute path; anything else, such as a URL,
            // goes as given.
            System.setProperty(FirebaseRemoteConfig.LOCATION_PROPERTY, File(it).takeIf(File::exists)?.absolutePath ?: it)
        }
        println("API stand-in at ${server.baseUrl}")

        // Starts from the launcher activity as a device would; the !! fails the run if the
        // manifest declares none.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("start.dataUri")?.let { intent.putExtra("DATA_URI", it) }
        var screen = 1
        // Each pass launches the current intent, waits up to 15 s for that screen to start another
        // activity, records the screen, then follows the new intent. When nothing starts, the run
        // ends, so screens are numbered 1, 2, 3 in the order they were started.
        while (true) {
            val activity = launch(intent)
            val next = runUntil { shadowOf(app).nextStartedActivity }
            show(activity, screen++)
            intent = next ?: break
            println("-> started ${intent.component?.className} with extras ${intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } }}")
        }
        println("Stored profile id: ${Preferences.noAuthProfileId}")
        println("Install tracking status: ${Preferences.installTrackingStatus.ifEmpty { "(none)" }}")
        println("API stand-in: profiles ${server.profiles.values}, installs ${server.installs}")
        server.stop()
    }

    /**
     * Parts are not trimmed: "a,,b" gives [a, b], but "a, b" keeps " b" with its space; an unset
     * property gives an empty list.
     */
    private fun list(property: String) = System.getProperty(property)?.split(",")?.filter { it.isNotBlank() }.orEmpty()

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        // The class is taken from the intent's component, so an intent naming only an action fails
        // at the !!.
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /** Runs the main looper, as the device would, until [next] answers or nothing happens for a while. */
    private fun <T> runUntil(next: () -> T?): T? {
        // Uses wall-clock time, not the looper's clock, so background work such as calls to the
        // local ApiServer gets real time. Each round idles the looper, reports alarms, asks next,
        // then sleeps 50 ms.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            reportNewAlarms()
            // The first non-null answer returns at once; after 15 s of nulls the result is null.
            next()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** Prints each alarm the app sets when it appears, as the device's alarm manager holds it. */
    private fun reportNewAlarms() {
        val alarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        alarmManager.scheduledAlarms.filter { alarmsSeen.add(it.triggerAtMs to it.operation) }.forEach {
            // Adding 500 ms rounds to the nearest second: an alarm 2,600 ms away prints as in 3 s.
            println("-> alarm set: in ${(it.triggerAtMs - SystemClock.elapsedRealtime() + 500) / 1000} s, " +
                "for ${shadowOf(it.operation).savedIntent.component?.className}")
        }
    }

    private fun show(activity: Activity, screen: Int) {
        println("== Screen $screen: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
        describe(activity.window.decorView)
        // This is the latest toast of the whole run, so a toast from an earlier screen is printed
        // again.
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.mkdirs()
        val file = File(out, "screen-$screen-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${file.absolutePath}")
    }

    private fun describe(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown) return
        // Button comes before TextView because a Button is a TextView and would otherwise be
        // printed as plain text.
        when (view) {
            is Button -> println("  button: ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println("  text: ${view.text}")
            is android.webkit.WebView -> println("  web view loading: ${shadowOf(view).lastLoadedUrl}")
            is android.widget.ProgressBar -> println("  loading indicator")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
    }
}
