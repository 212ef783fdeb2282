/*
 * Registers the app's notification channels and posts notifications that open a given intent on
 * top of its parent back stack. On Android O and later, init must run before notify, because
 * notify posts to channels by id. A null or empty channelId falls back to the default channel.
 * When an image URL is given, notify loads the bitmap with Glide in an IO coroutine and posts from
 * the main dispatcher; otherwise it posts straight away. The object keeps no state of its own and
 * takes its context from BaseApplication.application.
 */
package app.earn.money.online.bharat.cash.utils.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.R
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationHelper {

    /**
     * Creates the default, offers and promotions channels. Only the offers channel gets high
     * importance, so on O and later only its notifications can appear as heads-up.
     */
    fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(
                BaseApplication.application.getString(R.string.default_notification_channel_id),
                BaseApplication.application.getString(R.string.default_channel_description),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            createNotificationChannel(
                BaseApplication.application.getString(R.string.offers_notification_channel_id),
                BaseApplication.application.getString(R.string.offers_channel_description),
                NotificationManager.IMPORTANCE_HIGH
            )
            createNotificationChannel(
                BaseApplication.application.getString(R.string.promotions_notification_channel_id),
                BaseApplication.application.getString(R.string.promotions_channel_description),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        }
    }


    private fun createNotificationChannel(notificationChannel: String, description: String, importance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id string is also passed as the channel name, so the name users see in system
            // settings is the text of the id resource.
            val channel = NotificationChannel(notificationChannel, notificationChannel, importance)
            channel.description = description
            val notificationManager =
                BaseApplication.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun notify(
        title: String, subtitle: String,
        bigImageUrl: String?, resultIntent: Intent,
        notificationId: Int, channelId: String?
    ) {
        val context = BaseApplication.application
        val stackBuilder = TaskStackBuilder.create(context)
        // Puts the target's declared parent activities below it, so Back from the opened screen
        // goes through them instead of leaving the app.
        stackBuilder.addNextIntentWithParentStack(resultIntent)
        // From Android 12 (S), every PendingIntent must state whether it is mutable; older
        // versions get only FLAG_UPDATE_CURRENT.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The notification id is the request code, so each notification keeps its own intent's
        // extras; FLAG_UPDATE_CURRENT updates only a notification posted again under the same id.
        val pendingIntent = stackBuilder.getPendingIntent(notificationId, flag)
        val channel = if (channelId.isNullOrEmpty()) {
            context.getString(R.string.default_notification_channel_id)
        } else {
            channelId
        }
        val builder = NotificationCompat.Builder(context, channel).apply {
            setSmallIcon(R.drawable.ic_notification)
            setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            setContentTitle(title)
            setContentText(subtitle)
            // BigTextStyle lets a long subtitle expand; a successful image load below replaces it
            // with BigPictureStyle.
            setStyle(NotificationCompat.BigTextStyle())
            // Priority only matters below Android O; on O and later the channel's importance
            // decides.
            setPriority(NotificationCompat.PRIORITY_HIGH)
            // set the intent
            setContentIntent(pendingIntent)
            setAutoCancel(true)
        }
        // A null or empty URL takes the else branch, which posts at once with only the text style.
        if (!bigImageUrl.isNullOrEmpty()) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // submit().get() waits here, off the main thread, for the image, so the big
                    // picture is set before the notification is posted.
                    val resource: Bitmap = Glide.with(context)
                        .asBitmap()
                        .load(bigImageUrl)
                        .submit()
                        .get()
                    builder.setLargeIcon(resource)
                        .setStyle(
                            NotificationCompat.BigPictureStyle()
                                .bigPicture(resource)
                                .bigLargeIcon(resource)
                        )
                } catch (ignored: Throwable) {
                }

                // This runs whether or not the image loaded. A failed load leaves the text-only
                // builder in place, so the notification still posts without a picture.
                withContext(Dispatchers.Main) {
                    NotificationManagerCompat.from(context).notify(notificationId, builder.build())
                }
            }
        } else {
            // Posting again with an id already shown replaces that notification rather than adding
            // a second one.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        }
    }
}
