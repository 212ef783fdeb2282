// Stand-in for Firebase Remote Config (not served; Google's servers can't be had): only the members
// the app calls. fetchAndActivate reads the parameters, a JSON object, from the location that the
// system property firebase.remoteconfig.location names (a file path or a URL). It fails when no
// location is set or it can't be read.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.net.URL
import org.json.JSONObject

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long)

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, Any> = emptyMap()
    private var activated: Map<String, String> = emptyMap()
    var settings = FirebaseRemoteConfigSettings(43200)
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults
        return Tasks.forResult(null)
    }

    /**
     * Reads the location on every call, ignoring minimumFetchIntervalInSeconds; the library
     * returns its cached values within that interval.
     */
    fun fetchAndActivate(): Task<Boolean> = try {
        val location = System.getProperty(LOCATION_PROPERTY)
            ?: throw FirebaseRemoteConfigException("No remote config location is set ($LOCATION_PROPERTY)")
        val text = if (location.contains("://")) URL(location).readText() else File(location).readText()
        val json = JSONObject(text)
        val fetched = json.keys().asSequence().associateWith { json.get(it).toString() }
        val changed = fetched != activated
        activated = fetched
        Tasks.forResult(changed)
    } catch (e: Exception) {
        Tasks.forException(e as? FirebaseRemoteConfigException ?: FirebaseRemoteConfigException("Fetch failed: $e"))
    }

    fun getString(key: String): String = activated[key] ?: defaults[key]?.toString() ?: ""

    /**
     * Firebase also takes t and y, in any case, as true; this stub does not.
     */
    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("true", "1", "yes", "on")

    companion object {
        const val LOCATION_PROPERTY = "firebase.remoteconfig.location"

        @JvmStatic
        val instance = FirebaseRemoteConfig()
    }
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
