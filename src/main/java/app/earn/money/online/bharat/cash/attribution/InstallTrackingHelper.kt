/*
 * Turns the Play Install Referrer client's callback API into a CompletableDeferred. On the IO
 * dispatcher, it builds a client, ties the end of the connection to the deferred's completion, and
 * starts connecting. The setup callback completes the deferred with the referrer string, or with
 * an IllegalStateException when the response code is not OK, when the referrer is null or empty,
 * or when reading it throws. The function returns the deferred right after starting the
 * connection, so callers must await it to get the result.
 */
package app.earn.money.online.bharat.cash.attribution

import app.earn.money.online.bharat.cash.BaseApplication
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.withContext

object InstallTrackingHelper {

    suspend fun getInstallReferrerData(): CompletableDeferred<String> = withContext(Dispatchers.IO) {
        val signal = CompletableDeferred<String>()
        val referrerClient =
            InstallReferrerClient.newBuilder(BaseApplication.application).build()
        // Runs when the deferred completes for any reason, whether success, failure or
        // cancellation, so the service connection is released in every case.
        signal.invokeOnCompletion {
            referrerClient.endConnection()
        }
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        if (referrerClient.isReady) {
                            try {
                                val response = referrerClient.installReferrer
                                val installReferrer = response?.installReferrer
                                // An empty string counts as missing and completes with a failure,
                                // the same as null.
                                if (!installReferrer.isNullOrEmpty()) {
                                    signal.completeWith(Result.success(installReferrer))
                                } else {
                                    val exception = IllegalStateException("Install referrer data is null or empty")
                                    signal.completeWith(Result.failure(exception))
                                }

                            } catch (e: Throwable) {
                                // The original exception is not passed on; callers see only this
                                // message.
                                val exception = IllegalStateException("Problem fetching install referrer data")
                                signal.completeWith(Result.failure(exception))
                            }
                        }
                    }
                    else -> {
                        // Every response code other than OK, such as FEATURE_NOT_SUPPORTED or
                        // SERVICE_UNAVAILABLE, ends in this same generic failure.
                        val exception = IllegalStateException("Problem fetching install referrer data")
                        signal.completeWith(Result.failure(exception))
                    }
                }
            }

            // A disconnect does not touch the deferred; a result that has already completed stays
            // as it is.
            override fun onInstallReferrerServiceDisconnected() = Unit

        })
        signal
    }
}
