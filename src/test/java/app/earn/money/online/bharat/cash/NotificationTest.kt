/*
 * Feeds RemoteMessages to AppNotificationService.onMessageReceived and waits for the notification
 * manager to hold the results. It then inspects the channel, title, text, style and the intent a
 * tap would start. message builds every message from a bundle with the fixed gcm.n.e entry plus
 * the given notification and data keys. A data-only message is built directly and must post
 * nothing. onNewToken is checked through the Adjust preferences file.
 */
package app.earn.money.online.bharat.cash

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.core.os.bundleOf
import app.earn.money.online.bharat.cash.ui.boot.BootActivity
import app.earn.money.online.bharat.cash.utils.notification.AppNotificationService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTestBase() {
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Keys prefixed gcm.notification become the notification part of the message; other keys such
     * as key and entity_id become data.
     */
    private fun message(vararg values: Pair<String, String>) = RemoteMessage(bundleOf("gcm.n.e" to "1", *values))

    @Test
    fun messageShowsNotificationOnItsChannelAndTapOpensBootWithTheEntity() {
        // The numeric data key 77 becomes the notification id, and android_channel_id picks the
        // channel.
        val service = Robolectric.setupService(AppNotificationService::class.java)
        service.onMessageReceived(message("gcm.notification.title" to "New offer", "gcm.notification.body" to "Earn 50",
            "gcm.notification.android_channel_id" to "Offers", "key" to "77", "entity_id" to "offer-5", "entity_type" to "offer"))
        // Notifications are posted asynchronously, so the test waits until one exists.
        runUntil { notifications.allNotifications.isNotEmpty() }

        val notification = notifications.getNotification(77)
        assertEquals("Offers", notification.channelId)
        assertEquals("New offer", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Earn 50", notification.extras.getString(Notification.EXTRA_TEXT))
        // A tap opens BootActivity with the entity id and type taken from the message data.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(BootActivity::class.java.name, tap.component?.className)
        assertEquals("offer-5", tap.getStringExtra("entity_id"))
        assertEquals("offer", tap.getStringExtra("entity_type"))
    }

    @Test
    fun eachNotificationOpensItsOwnEntityAndShowsItsImage() {
        // Writes an 8×8 PNG into the cache so the message can point to a real image file by path.
        val image = File(app.cacheDir, "offer.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val service = Robolectric.setupService(AppNotificationService::class.java)
        service.onMessageReceived(message("gcm.notification.title" to "Offer", "gcm.notification.image" to image.path, "key" to "1", "entity_id" to "offer-1"))
        service.onMessageReceived(message("gcm.notification.title" to "Offer", "key" to "2", "entity_id" to "offer-2"))
        runUntil { notifications.allNotifications.size == 2 }

        // Each notification's tap intent keeps its own entity_id. The second message does not
        // overwrite the first one's extras.
        for (id in 1..2) {
            assertEquals("offer-$id", shadowOf(notifications.getNotification(id).contentIntent).savedIntents.last().getStringExtra("entity_id"))
        }
        // Only the message with an image gets the big-picture style.
        assertEquals(Notification.BigPictureStyle::class.java.name, notifications.getNotification(1).extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun notificationWithoutChannelOrNumericKeyUsesTheDefaultChannelAndItsOwnId() {
        val service = Robolectric.setupService(AppNotificationService::class.java)
        // A key that is not a number falls back to an id taken from the clock. The short sleep
        // keeps the next message's id different.
        service.onMessageReceived(message("gcm.notification.title" to "Hello", "key" to "not-a-number"))
        Thread.sleep(5) // the ids come from the clock
        service.onMessageReceived(message("gcm.notification.title" to "Hello again"))
        // A message with no notification part shows nothing. The sleep and looper idle give it
        // time to do so before the count is checked again.
        service.onMessageReceived(RemoteMessage(bundleOf("entity_id" to "data-only")))
        runUntil { notifications.allNotifications.size == 2 }
        Thread.sleep(100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, notifications.allNotifications.size)
        // Without android_channel_id, both notifications use the Default channel.
        assertEquals(listOf("Default", "Default"), notifications.allNotifications.map { it.channelId })
    }

    @Test
    fun newTokenGoesToAdjust() {
        // A new token is stored as push_token in the Adjust preferences.
        Robolectric.setupService(AppNotificationService::class.java).onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", app.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getString("push_token", null))
    }
}
