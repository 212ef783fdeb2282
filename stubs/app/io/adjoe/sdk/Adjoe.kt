// Stand-in for the Adjoe offerwall SDK (an ad service, not served): only the members the app calls.
// It has no offerwall to show, so initialisation reports an error and the SDK stays uninitialised.
package io.adjoe.sdk

import android.content.Context
import android.content.Intent

object Adjoe {
    @JvmStatic
    fun isAdjoeProcess(): Boolean = false

    @JvmStatic
    fun init(context: Context, sdkToken: String, options: Options, listener: AdjoeInitialisationListener) {
        listener.onInitialisationError(AdjoeException("The Adjoe SDK is a stand-in and can't initialise"))
    }

    @JvmStatic
    fun getOfferwallIntent(context: Context): Intent {
        throw AdjoeNotInitializedException("Adjoe is not initialised")
    }

    class Options {
        var userId: String? = null
            private set

        fun setUserId(userId: String): Options = apply { this.userId = userId }
    }
}

interface AdjoeInitialisationListener {
    fun onInitialisationFinished()
    fun onInitialisationError(exception: Exception?)
}

open class AdjoeException(message: String) : Exception(message)

class AdjoeNotInitializedException(message: String) : AdjoeException(message)
