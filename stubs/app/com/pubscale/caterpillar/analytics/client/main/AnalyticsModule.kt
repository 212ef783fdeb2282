// Stand-in for PubScale's Caterpillar analytics client (an analytics service, not served): only the
// members the app calls. It keeps what it is given, so a run can see what the app reported.
package com.pubscale.caterpillar.analytics.client.main

import android.os.Bundle

interface IAnalytics {
    fun logEvent(eventName: String, bundle: Bundle)
    fun defaultParameters(bundle: Bundle)
    fun setUserProperty(key: String, value: String)
}

object AnalyticsModule : IAnalytics {
    val events = mutableListOf<Pair<String, Bundle>>()
    val defaultParameters = Bundle()
    val userProperties = mutableMapOf<String, String>()

    @JvmStatic
    fun getInstance(): IAnalytics? = this

    override fun logEvent(eventName: String, bundle: Bundle) {
        events.add(eventName to Bundle(bundle))
    }

    override fun defaultParameters(bundle: Bundle) {
        defaultParameters.putAll(bundle)
    }

    override fun setUserProperty(key: String, value: String) {
        userProperties[key] = value
    }
}
