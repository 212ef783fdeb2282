package app.earn.money.online.bharat.cash.utils.remoteconfig

import app.earn.money.online.bharat.cash.utils.Preferences

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson

import unnamed.AppColorSchema

object RemoteConfigHelper {


    fun activateValues(result: ((Boolean)->Unit)? = null){
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // One second lets almost every call reach the server rather than the cache.
            minimumFetchIntervalInSeconds = 1
        }

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(getDefaultValues())
        val task = remoteConfig.fetchAndActivate()

        // The fetched schema is saved before the callback runs, so reading Preferences inside it
        // gives the new colours. It also gets false on failure.
        task.addOnCompleteListener(){ task->
            if(task.isSuccessful){
                Preferences.setAppColorSchema(colorSchema = getAppColorSchema())
            }
            result?.invoke(task.isSuccessful)
        }


    }


    /**
     * Only the integrity flag has a default, so it reads false until a fetch succeeds.
     */
    private fun getDefaultValues() : Map<String, Any>{
        return mapOf(
            Key.IS_PLAY_INTEGRITY_CHECK_ENABLED to false
        )
    }


    //Get Values

    private fun getAppColorSchema() : AppColorSchema{
        val json = Firebase.remoteConfig.getString(Key.APP_COLOR_SCHEMA)
        // An empty string means no value was fetched for this key, because it has no default. The
        // built-in colours are used then, and also when the value doesn't parse as a schema.
        return if(json.isEmpty()){
            AppColorSchema()
        }else{
            runCatching { Gson().fromJson(json, AppColorSchema::class.java) }.getOrElse { AppColorSchema() }
        }
    }


    fun isPlayIntegrityCheckEnabled() : Boolean{
        return Firebase.remoteConfig.getBoolean(Key.IS_PLAY_INTEGRITY_CHECK_ENABLED)
    }


    object Key{
        const val APP_COLOR_SCHEMA = "app_color_schema"
        const val IS_PLAY_INTEGRITY_CHECK_ENABLED = "IS_PLAY_INTEGRITY_CHECK_ENABLED"
    }

}
