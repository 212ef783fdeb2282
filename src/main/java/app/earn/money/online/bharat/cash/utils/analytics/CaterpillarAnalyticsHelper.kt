/*
 * Wraps the Caterpillar analytics client, obtained lazily from AnalyticsModule, and keeps one
 * growing bundle of default parameters. Each call to addAppDefaultParams or addDefaultParams
 * merges new entries into that bundle, with a later value replacing an earlier one under the same
 * key. The whole bundle is then resent as the client's defaults. If the client is null, every call
 * does nothing.
 */
package app.earn.money.online.bharat.cash.utils.analytics

import android.os.Bundle

import androidx.core.os.bundleOf

import app.earn.money.online.bharat.cash.utils.AppUtils

import com.pubscale.caterpillar.analytics.client.main.AnalyticsModule
import com.pubscale.caterpillar.analytics.client.main.IAnalytics

class CaterpillarAnalyticsHelper {
    private val caterpillarAnalytics: IAnalytics? by lazy { AnalyticsModule.getInstance() }
    private val defaultParamsBundle: Bundle = bundleOf()

    fun logEvent(eventName: String, bundle: Bundle? = null) {
        caterpillarAnalytics?.logEvent(eventName, bundle ?: bundleOf())
    }

    fun addAppDefaultParams() {
        // If no metadata is found for this package name, all three entries are stored with null
        // values.
        val appMeta = AppUtils.getAppMeta("app.earn.money.online.bharat.cash")
        defaultParamsBundle.putAll(
            bundleOf(
                "pn" to appMeta?.packageName,
                "appn" to appMeta?.appVersionNumber,
                "appvc" to appMeta?.appVersionName
            )
        )
        caterpillarAnalytics?.defaultParameters(defaultParamsBundle)
    }

    fun addDefaultParams(bundle: Bundle) {
        defaultParamsBundle.putAll(bundle)
        caterpillarAnalytics?.defaultParameters(defaultParamsBundle)
    }

    fun addUserParams(key: String, value: String) {
        caterpillarAnalytics?.setUserProperty(key, value)
    }
}
