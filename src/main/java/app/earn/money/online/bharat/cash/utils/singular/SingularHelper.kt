/*
 * Wraps the Singular SDK: init starts it from a key-and-secret config, and the other calls forward
 * user identity and named events.
 */
package app.earn.money.online.bharat.cash.utils.singular

import android.content.Context

import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig

object SingularHelper {

    fun init(context: Context){
        val apiKey = "YOUR_SINGULAR_API_KEY"
        val secret = "YOUR_SINGULAR_SECRET"

        val singularConfig = SingularConfig(apiKey, secret)
        Singular.init(context, singularConfig)
    }

    fun setUserId(userId : String?){
        // A null id clears any earlier custom user id.
        if(userId != null){
            Singular.setCustomUserId(userId)
        }else{
            Singular.unsetCustomUserId()
        }

    }


    fun logEvent(eventName: String){
        Singular.event(eventName)
    }


}
