/*
 * Follows install attribution from boot on: what reaches the server's install records, and the
 * alarm-driven retries while no advertising id can be read. Every test starts with no gaid in the
 * shadow AdvertisingIdClient; setting one is what lets attribution succeed. Retries are observed
 * through the shadow AlarmManager and the retry count and tracking status kept in Preferences.
 */
package app.earn.money.online.bharat.cash

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import app.earn.money.online.bharat.cash.attribution.AttributionAlarmReceiver
import app.earn.money.online.bharat.cash.ui.boot.BootActivity
import app.earn.money.online.bharat.cash.usecases.AttributionUseCase
import app.earn.money.online.bharat.cash.utils.AppUtils
import app.earn.money.online.bharat.cash.utils.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PlayStoreReferrer
import standin.ShadowAdvertisingIdClient

/**
 * Robolectric applies a shadow only to instrumented classes, so the advertising id package is
 * listed here.
 */
@Config(shadows = [ShadowAdvertisingIdClient::class], instrumentedPackages = ["com.google.android.gms.ads.identifier"])
class AttributionTest : AppTestBase() {
    private val alarmManager get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun noGaid() {
        ShadowAdvertisingIdClient.gaid = null
    }

    /** The profile id the server gives this device, as boot stores it. */
    private fun registerProfile() {
        Robolectric.buildActivity(BootActivity::class.java).setup()
        // Boot has finished once it starts its next activity.
        runUntil { shadowOf(app).nextStartedActivity != null }
    }

    /** The alarm's broadcast, delivered to the manifest's receiver as the device would. */
    private fun fireAlarm() {
        // An explicit intent to the receiver, the same component the scheduled alarm targets;
        // idling the looper then delivers it.
        app.sendBroadcast(Intent(app, AttributionAlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootSendsGaidAndReferrerAndMarksTheInstallTracked() {
        ShadowAdvertisingIdClient.gaid = "38400000-8cf0-11bd-b23e-10b96e40000d"
        PlayStoreReferrer.install(app, "utm_source=partner&utm_campaign=spring")
        registerProfile()

        val install = server.installs[Preferences.noAuthProfileId]!!
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", install.gaid)
        assertEquals("utm_source=partner&utm_campaign=spring", install.referrer)
        assertEquals(AppUtils.getAppInstallTime(app), install.installTime)
        assertEquals("tracked", Preferences.installTrackingStatus)
        // Success schedules no retry.
        assertNull(alarmManager.nextScheduledAlarm)
    }

    @Test
    fun failedAttributionRetriesWithGrowingWaitUntilTracked() {
        registerProfile()
        // No gaid on this device: boot schedules the first retry 30 s ahead.
        val first = alarmManager.nextScheduledAlarm!!
        assertEquals(SystemClock.elapsedRealtime() + 30_000, first.triggerAtTime)
        assertEquals(AttributionAlarmReceiver::class.java.name,
            shadowOf(first.operation).savedIntent.component?.className)
        assertTrue(server.installs[Preferences.noAuthProfileId] == null)
        // Called directly, the use case's first value is false while there is no gaid.
        assertFalse(runBlocking { GlobalContext.get().get<AttributionUseCase>().sendToBasket("p", 0L).first() })

        fireAlarm()
        // The receiver's work ends off the main thread, so the test waits for the next alarm to
        // appear.
        runUntil { alarmManager.peekNextScheduledAlarm() != null }
        assertEquals(1, Preferences.attributionRetryCount)
        assertEquals("untracked", Preferences.installTrackingStatus)
        // Each wait is 1.5 times the last: 30 s at first, 30 × 1.5 = 45 s after one failed retry.
        assertEquals(SystemClock.elapsedRealtime() + 45_000, alarmManager.nextScheduledAlarm!!.triggerAtTime)

        fireAlarm()
        runUntil { alarmManager.peekNextScheduledAlarm() != null }
        // 30 * 1.5^2 = 67.5 s, rounded.
        assertEquals(SystemClock.elapsedRealtime() + 68_000, alarmManager.nextScheduledAlarm!!.triggerAtTime)

        ShadowAdvertisingIdClient.gaid = "38400000-8cf0-11bd-b23e-10b96e40000d"
        fireAlarm()
        // With a gaid the next alarm succeeds: status tracked, retry count back to 0, and the
        // install now holds the gaid.
        runUntil { Preferences.installTrackingStatus == "tracked" }
        assertEquals(0, Preferences.attributionRetryCount)
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", server.installs[Preferences.noAuthProfileId]!!.gaid)

        // A tracked install stops the retries: the alarm sends nothing and schedules nothing.
        server.installs.clear()
        fireAlarm()
        // A fixed wait, since a stopped retry makes no change the test could wait for.
        Thread.sleep(200)
        assertTrue(server.installs.isEmpty())
        assertNull(alarmManager.peekNextScheduledAlarm())
    }
}
