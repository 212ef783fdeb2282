/*
 * Wraps the Adjoe SDK. init starts the SDK for a user and only logs whether it succeeded.
 * startOfferwall opens the SDK's offerwall screen, and if the SDK is not ready it shows a toast
 * instead of throwing.
 */
package app.earn.money.online.bharat.cash.utils.offerwalls

import android.content.Context
import app.earn.money.online.bharat.cash.utils.logger.Logger
import app.earn.money.online.bharat.cash.utils.logger.Logger.TAG
import app.earn.money.online.bharat.cash.utils.toast
import io.adjoe.sdk.Adjoe
import io.adjoe.sdk.AdjoeException
import io.adjoe.sdk.AdjoeInitialisationListener
import io.adjoe.sdk.AdjoeNotInitializedException

object AdjoeHelper {

    /**
     * Asks the SDK whether the current process is one the SDK itself runs.
     */
    val isAdjoeProcess: Boolean
        get() {
            return Adjoe.isAdjoeProcess()
        }

    fun init(context: Context, sdkToken: String, userId: String){
        // With an empty userId the SDK is never initialised, so startOfferwall then has no
        // initialised SDK to open.
        if(userId.isEmpty().not()){
            val options = Adjoe.Options()
                .setUserId(userId)
            Adjoe.init(context, sdkToken, options, object : AdjoeInitialisationListener {

                override fun onInitialisationFinished() {
                    Logger.d(TAG, "Adjoe init finished")
                }

                override fun onInitialisationError(exception: Exception?) {
                    Logger.d(TAG, "Adjoe init failed: ${exception?.stackTraceToString()}")
                }
            })
        }
    }

    fun startOfferwall(context: Context) {
        try {
            // The not-initialised case gets a retry message. Any other AdjoeException gets a
            // generic one. Other exceptions are not caught and pass to the caller.
            context.startActivity(Adjoe.getOfferwallIntent(context))
        } catch (e: AdjoeNotInitializedException) {
            context.toast("Offer not ready. Try again after sometime.")
        } catch (e : AdjoeException){
            context.toast("Something went wrong.")
        }
    }
}
