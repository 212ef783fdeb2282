// Stand-in for the Singular attribution SDK (an ads service, not served): only the members the app
// calls. It sends nothing anywhere; it only logs.
package com.singular.sdk

import android.content.Context
import android.util.Log

class SingularConfig(val apiKey: String, val secret: String)

object Singular {
    private const val TAG = "Singular"

    @JvmStatic
    fun init(context: Context, config: SingularConfig): Boolean {
        Log.i(TAG, "stand-in initialised")
        return true
    }

    @JvmStatic
    fun setCustomUserId(customId: String) = Log.i(TAG, "custom user id set")

    @JvmStatic
    fun unsetCustomUserId() = Log.i(TAG, "custom user id unset")

    @JvmStatic
    fun event(eventName: String): Boolean {
        Log.i(TAG, "event $eventName")
        return true
    }
}
