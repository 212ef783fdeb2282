/*
 * Passes events, default event parameters and user properties to one FirebaseAnalytics instance,
 * taken lazily from BaseApplication.application, so creating a logger does no Firebase work but
 * the first call needs the application set.
 */
package app.earn.money.online.bharat.cash.utils.analytics

import android.os.Bundle
import app.earn.money.online.bharat.cash.BaseApplication
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsLogger {
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(BaseApplication.application)
    }

    fun logEvent(eventName: String, bundle: Bundle? = null) {
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    fun addDefaultParams(bundle: Bundle) {
        firebaseAnalytics.setDefaultEventParameters(bundle)
    }

    fun addUserParams(key: String, value: String) {
        firebaseAnalytics.setUserProperty(key, value)
    }
}
