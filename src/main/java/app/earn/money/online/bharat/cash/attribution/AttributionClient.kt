/*
 * Keeps the attribution state in Preferences and schedules retries. attributionFailed raises the
 * retry count, marks the install untracked and sets an alarm. That alarm starts
 * AttributionAlarmReceiver, which then calls attributionPassed or attributionFailed.
 * attributionPassed resets the count and marks the install tracked, so isAttributionTracked stops
 * further attempts. Each wait between attempts grows exponentially with the retry count.
 */
package app.earn.money.online.bharat.cash.attribution

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.earn.money.online.bharat.cash.models.InstallTrackingStatus
import app.earn.money.online.bharat.cash.utils.Preferences
import kotlin.math.pow
import kotlin.math.roundToLong

object AttributionClient {

    const val TAG = "^^AttributionClient"
    fun isAttributionTracked(): Boolean {
        // True only when the stored status string equals TRACKED's string form.
        return Preferences.installTrackingStatus == InstallTrackingStatus.TRACKED.toString()
    }

    /**
     * wait interval in seconds
     */
    fun getWaitInterval(retryCount: Double): Long {
        // The wait is 30·1.5^n seconds, rounded, with no upper limit: n=1 gives 45, n=2 gives
        // 67.5, which rounds to 68, and n=3 gives 101.25, which rounds to 101.
        return (30 * 1.5.pow(retryCount)).roundToLong()
    }

    fun createNewReminder(context: Context?) {

        Log.d(TAG, "creating a reminder")

        if (context == null) {
            Log.d(TAG, "context is not available")
            return
        }
        Log.d(TAG, "context is available")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val alarmIntent = Intent(context, AttributionAlarmReceiver::class.java).let { intent ->
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The request code is drawn from 0 to 10. Two reminders that draw the same code share
            // one PendingIntent, so the later set() replaces the earlier alarm.
            PendingIntent.getBroadcast(context, (0..10).random(), intent, flag)
        }
        // attributionFailed raises the count before it calls this method. After the first failure,
        // the count goes from 0 to 1, so the wait is 45 s.
        val waitInterval = getWaitInterval(Preferences.attributionRetryCount.toDouble())
        // The wait is in seconds, so it is turned into milliseconds to match the elapsedRealtime
        // clock, which keeps counting during deep sleep.
        val alarmTime = SystemClock.elapsedRealtime() + waitInterval * 1_000
        Log.d(TAG, "waitInterval = $waitInterval seconds")
        Log.d(TAG, "alarmTime = $alarmTime millisInFuture")

        if (alarmManager == null) {
            Log.d(TAG, "alarmManager is not available")
            return
        }

        Log.d(TAG, "alarmManager is available")

        Log.d(TAG, "alarm is ring in $waitInterval seconds")
        Log.d(TAG, "-----------------------------------------")
        // set() is inexact on current Android versions, so the system may deliver the alarm later
        // than alarmTime.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, alarmIntent)
    }

    fun attributionFailed(context: Context?) {
        Log.d(TAG, "attributionFailed")
        // The count is raised before the reminder is scheduled, so each failure lengthens the next
        // wait.
        Preferences.attributionRetryCount++
        Log.d(TAG, "retryCount = ${Preferences.attributionRetryCount}")
        Preferences.installTrackingStatus = InstallTrackingStatus.UNTRACKED.value
        if (context == null) {
            Log.d(TAG, "attributionFailed and context is null")
            return
        }
        createNewReminder(context)
    }

    fun attributionPassed() {
        Log.d(TAG, "attributionPassed")
        // The count is reset so that any later failure starts again from the shortest wait.
        Preferences.attributionRetryCount = 0
        Preferences.installTrackingStatus = InstallTrackingStatus.TRACKED.value
    }
}
