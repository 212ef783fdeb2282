/*
 * Starts the Adjust SDK in production mode and keeps its session tracking in step with whether the
 * app is in the foreground. init builds the config, calls Adjust.onCreate, then registers
 * lifecycle callbacks that forward each activity resume and pause to Adjust and ignore every other
 * lifecycle event. updateFcmToken passes a push token to Adjust, using the application context by
 * default.
 */
package app.earn.money.online.bharat.cash.utils.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import app.earn.money.online.bharat.cash.BaseApplication

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig

object AdjustHelper {

    fun init(application: Application) {
        val environment = "production"
        val config = AdjustConfig(application, "YOUR_ADJUST_APP_TOKEN", environment)

        Adjust.onCreate(config)
        // Registering on the Application means every activity's resume and pause reaches Adjust
        // without each activity calling it.
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    fun updateFcmToken(token: String, context: Context = BaseApplication.application) {
        Adjust.setPushToken(token, context)
    }
}
