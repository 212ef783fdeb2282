// Stand-in for the Adjoe offerwall SDK (an ad service, not served): only the members the app calls.
// Init finishes at once and keeps the user id; after it the offerwall intent is a plain intent with
// the action io.adjoe.sdk.OFFERWALL carrying that user id (no offerwall screen exists behind it).
// Before any init, getOfferwallIntent throws AdjoeNotInitializedException.
package io.adjoe.sdk

import android.content.Context
import android.content.Intent

object Adjoe {
    private var userId: String? = null

    @JvmStatic
    fun isAdjoeProcess(): Boolean = false

    @JvmStatic
    fun init(context: Context, sdkToken: String, options: Options, listener: AdjoeInitialisationListener) {
        userId = options.userId
        listener.onInitialisationFinished()
    }

    @JvmStatic
    fun getOfferwallIntent(context: Context): Intent {
        val userId = userId ?: throw AdjoeNotInitializedException("Adjoe is not initialised")
        return Intent("io.adjoe.sdk.OFFERWALL").putExtra("user_id", userId)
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
