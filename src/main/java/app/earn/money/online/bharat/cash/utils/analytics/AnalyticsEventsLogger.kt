/*
 * Fans each analytics call out to two helpers, Firebase first and then Caterpillar. Both helpers
 * are created lazily on first use and then reused for as long as this object lives, so parameters
 * added here stay in the same helper instances.
 */
package app.earn.money.online.bharat.cash.utils.analytics

import android.os.Bundle

object AnalyticsEventsLogger {

    private val firebaseAnalyticsHelper: FirebaseAnalyticsLogger by lazy { FirebaseAnalyticsLogger() }
    private val caterpillarAnalyticsHelper: CaterpillarAnalyticsHelper by lazy { CaterpillarAnalyticsHelper() }

    fun logEvent(eventName: String, bundle: Bundle? = null) {
        firebaseAnalyticsHelper.logEvent(eventName, bundle)
        caterpillarAnalyticsHelper.logEvent(eventName, bundle)
    }

    fun addDefaultParams(bundle: Bundle) {
        firebaseAnalyticsHelper.addDefaultParams(bundle)
        caterpillarAnalyticsHelper.addDefaultParams(bundle)
    }

    fun setUserParams(key: String, value: String) {
        firebaseAnalyticsHelper.addUserParams(key, value)
        caterpillarAnalyticsHelper.addUserParams(key, value)
    }
}
