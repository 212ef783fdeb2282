/*
 * Retries install attribution when an alarm fires, unless the stored status already says it is
 * tracked. The work runs in a coroutine on the Default dispatcher. It sends the stored profile id
 * and the app's install time through the attribution use case and reads the first result. That
 * result then goes to AttributionClient, which saves it. A false result or any thrown error counts
 * as a failure, which schedules the next alarm.
 */
package app.earn.money.online.bharat.cash.attribution

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.usecases.AttributionUseCase
import app.earn.money.online.bharat.cash.utils.AppUtils
import app.earn.money.online.bharat.cash.utils.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AttributionAlarmReceiver : BroadcastReceiver(), KoinComponent {

    private val broadcastScope = CoroutineScope(Dispatchers.Default)

    private val attributionUseCase: AttributionUseCase by inject()

    override fun onReceive(context: Context?, intent: Intent?) {

        // Once tracking has passed, any alarm that fires later, including a duplicate, does
        // nothing.
        if (AttributionClient.isAttributionTracked()) {
            return
        }

        // Keeps the broadcast, and so the process, alive until the attempt below finishes.
        val pendingResult = goAsync()
        broadcastScope.launch {
            try {
                val profileId = Preferences.noAuthProfileId
                val installTime = AppUtils.getAppInstallTime(BaseApplication.application)
                // Only the first emitted value is used; a flow that completes without emitting
                // makes first() throw, which the catch below treats as a failure.
                val isPassedVerification = attributionUseCase
                    .sendToBasket(profileId, installTime).first()

                if (isPassedVerification) {
                    AttributionClient.attributionPassed()
                } else {
                    AttributionClient.attributionFailed(context)
                }
            } catch (e: Throwable) {
                // Errors are not rethrown; every error is turned into a failed attempt so that the
                // retry chain continues.
                AttributionClient.attributionFailed(context)
            } finally {
                // Runs on every path, so the async broadcast is always released.
                pendingResult.finish()
            }
        }
    }
}
