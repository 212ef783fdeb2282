/*
 * Opens MainActivity the way the app's own MainActivity.startActivity asks for it, then plays the
 * page's side of the app's JavaScript. playPage idles the main looper and reads the last script
 * the WebView was asked to evaluate. A script that tests `if(window.name)` is answered "true" or
 * "false" from pageFunctions; any other script is recorded in pageCommands and answered "null".
 * openMain must run first, since controller, and with it activity, binding and bridge, is unset
 * until then.
 */
package app.earn.money.online.bharat.cash

import android.os.Bundle
import android.webkit.ValueCallback
import app.earn.money.online.bharat.cash.databinding.ActivityMainBinding
import app.earn.money.online.bharat.cash.interfaces.JSBridge
import app.earn.money.online.bharat.cash.ui.web.MainActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity as boot starts it, and a page that answers the app's JavaScript. */
abstract class WebTestBase : AppTestBase() {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val binding: ActivityMainBinding get() = activity.binding
    val bridge: JSBridge get() = shadowOf(binding.webView).getJavascriptInterface("Android") as JSBridge

    /** Functions the page defines, and the commands the app ran in it. */
    val pageFunctions = mutableSetOf<String>()
    val pageCommands = mutableListOf<String>()
    private var lastScript: String? = null

    @Before
    fun noAnalyticsYet() {
        com.pubscale.caterpillar.analytics.client.main.AnalyticsModule.events.clear()
    }

    fun openMain(appLink: String? = null, extras: Bundle? = null, url: String = "https://webapp.example/") {
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MainActivity.startActivity(caller, url, appLink, extras)
        shadowOf(caller).nextStartedActivityForResult
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** Answers each evaluation the app asks of the page until it asks nothing new. */
    fun playPage() {
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val shadow = shadowOf(binding.webView)
            val script = shadow.lastEvaluatedJavascript ?: return
            // Identity, not equality: the same string object means nothing new was evaluated,
            // while a fresh script with the same text is still answered.
            if (script === lastScript) return
            lastScript = script
            val callback: ValueCallback<String>? = shadow.lastEvaluatedJavascriptCallback
            // For a script holding `if(window.onReward)` the group is onReward, and the callback
            // gets "true" only when onReward is in pageFunctions.
            val function = Regex("""if\(window\.([^)]+)\)""").find(script)?.groupValues?.get(1)
            if (function != null) {
                callback?.onReceiveValue((function in pageFunctions).toString())
            } else {
                // Any other script must end like `return foo(1); })();`, which gives foo(1); a
                // script that doesn't match makes the !! throw.
                pageCommands += Regex("""return (.*); }\)\(\);""").find(script)!!.groupValues[1]
                callback?.onReceiveValue("null")
            }
        }
    }

    /** Calls the bridge as the page does, from the WebView's JavaScript thread. */
    fun <T> fromPage(call: () -> T): T = inBackground(::playPage, call)

    /** Waits for [condition] while playing the page. */
    fun playPageUntil(condition: () -> Boolean) = runUntil { playPage(); condition() }
}
