/*
 * Reads and writes each stored value through the encrypted SharedPreferences on every access,
 * keeping nothing in the object itself. Every write passes commit = true, so it blocks the calling
 * thread until the value is written. A missing string reads as the empty string and a missing
 * retry count as 0.
 */
package app.earn.money.online.bharat.cash.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import unnamed.AppColorSchema

/**
 * The app's stored values, kept in the encrypted preferences of [SharedPreferencesProvider], so
 * they survive a restart.
 */
object Preferences {
    private const val APP_COLOR_SCHEMA = "app_color_schema"
    private const val NO_AUTH_PROFILE_ID = "no_auth_profile_id"
    private const val INSTALL_TRACKING_STATUS = "install_tracking_status"
    private const val ATTRIBUTION_RETRY_COUNT = "attribution_retry_count"
    private const val DEBUG_WEB_URL = "debug_web_url"

    val mainKeyAlias: MasterKey
        get() = MainKeyAliasProvider()

    private val preferences: SharedPreferences
        get() = SharedPreferencesProvider()

    /**
     * The saved schema, or the built-in colours until one is saved.
     */
    val appColorSchema: AppColorSchema
        get() = preferences.getString(APP_COLOR_SCHEMA, null)
            ?.let { Gson().fromJson(it, AppColorSchema::class.java) } ?: AppColorSchema()

    fun setAppColorSchema(colorSchema: AppColorSchema) {
        preferences.edit(commit = true) { putString(APP_COLOR_SCHEMA, Gson().toJson(colorSchema)) }
    }

    var noAuthProfileId: String
        get() = preferences.getString(NO_AUTH_PROFILE_ID, "") ?: ""
        set(value) = preferences.edit(commit = true) { putString(NO_AUTH_PROFILE_ID, value) }

    var installTrackingStatus: String
        get() = preferences.getString(INSTALL_TRACKING_STATUS, "") ?: ""
        set(value) = preferences.edit(commit = true) { putString(INSTALL_TRACKING_STATUS, value) }

    /**
     * Read with getInt, so this key must only ever hold an Int; putInt in the setter keeps that.
     */
    var attributionRetryCount: Int
        get() = preferences.getInt(ATTRIBUTION_RETRY_COUNT, 0)
        set(value) = preferences.edit(commit = true) { putInt(ATTRIBUTION_RETRY_COUNT, value) }

    fun getDebugWebUrl(): String = preferences.getString(DEBUG_WEB_URL, "") ?: ""

    fun setDebugWebUrl(url: String) {
        preferences.edit(commit = true) { putString(DEBUG_WEB_URL, url) }
    }
}
