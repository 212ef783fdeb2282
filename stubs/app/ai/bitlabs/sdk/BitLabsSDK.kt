// Stand-in for the BitLabs offerwall SDK (an ad service, not served): only the members the app
// calls. It has no offerwall to show; it only logs.
package ai.bitlabs.sdk

import android.content.Context
import android.util.Log

object BitLabsSDK {
    private var token: String? = null

    fun init(context: Context, token: String, uid: String) {
        this.token = token
        Log.i("BitLabsSDK", "stand-in initialised for $uid")
    }

    fun show(context: Context) {
        Log.i("BitLabsSDK", if (token == null) "not initialised" else "stand-in has no offerwall to show")
    }
}
