/*
 * Handles Firebase Cloud Messaging events. New tokens are handed to AdjustHelper. Each incoming
 * message that carries a notification payload is shown through NotificationHelper, with a tap
 * intent that opens BootActivity. The message data supplies the entity type and id as intent
 * extras, and the key that becomes the notification id.
 */
package app.earn.money.online.bharat.cash.utils.notification

import android.content.Intent
import android.util.Log
import app.earn.money.online.bharat.cash.models.IntentConstants
import app.earn.money.online.bharat.cash.ui.boot.BootActivity
import app.earn.money.online.bharat.cash.utils.analytics.AdjustHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AppNotificationService : FirebaseMessagingService() {
    private val TAG: String = "AppNotificationService"

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken")
        AdjustHelper.updateFcmToken(token, this)
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "remoteMessage: $remoteMessage")
        val intent = Intent(applicationContext, BootActivity::class.java)
        createNotification(remoteMessage, intent)
    }

    private fun createNotification(remoteMessage: RemoteMessage, resultIntent: Intent) {
        val notification = remoteMessage.notification
        // Data-only messages have no notification block, so they show nothing.
        if (notification == null) {
            Log.d(TAG, "Notification is null")
            return
        }
        val data = remoteMessage.data
        val key = data[IntentConstants.NOTIFICATION_KEY] ?: System.currentTimeMillis().toString()
        val entityType = data[IntentConstants.NOTIFICATION_ENTITIY_TYPE] ?: ""
        // Missing entity fields become empty strings, so both extras are always present for
        // BootActivity to read.
        val entityId = data[IntentConstants.NOTIFICATION_ENTITIY_ID] ?: ""
        resultIntent.putExtra(IntentConstants.NOTIFICATION_ENTITIY_TYPE, entityType)
        resultIntent.putExtra(IntentConstants.NOTIFICATION_ENTITIY_ID, entityId)

        val title = notification.title.toString()
        val body = notification.body.toString()
        val image = notification.imageUrl.toString()
        val channelId = notification.channelId

        // A numeric key such as "42" gives id 42. The default key is a millisecond string too
        // large for Int, so toInt throws, as it does for any non-numeric key. Both cases fall back
        // to the current time truncated to Int.
        val id = runCatching {
            if (key.isEmpty())
                System.currentTimeMillis().toInt()
            else key.toInt()
        }.getOrElse {
            System.currentTimeMillis().toInt()
        }

        NotificationHelper.notify(
            title,
            body,
            image,
            resultIntent,
            id,
            channelId
        )
    }
}
