/*
 * Checks what starting the process leaves in place once Robolectric has created BaseApplication
 * from the manifest: the static application reference, a set of Koin bindings, the notification
 * channels and the launcher activity.
 */
package app.earn.money.online.bharat.cash

import android.app.NotificationManager
import android.content.Context
import app.earn.money.online.bharat.cash.network.repository.BasketRepository
import app.earn.money.online.bharat.cash.network.repository.InstallTrackingRepository
import app.earn.money.online.bharat.cash.network.repository.PlayIntegrityRepository
import app.earn.money.online.bharat.cash.playintegrity.PlayIntegrityClient
import app.earn.money.online.bharat.cash.ui.boot.BootActivity
import app.earn.money.online.bharat.cash.ui.boot.BootViewModel
import app.earn.money.online.bharat.cash.usecases.AttributionUseCase
import app.earn.money.online.bharat.cash.utils.fraud.BlackListedAppsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.koin.core.context.GlobalContext

class AppStartTest : AppTestBase() {

    @Test
    fun processStartJoinsKoinChannelsAndLauncher() {
        assertEquals(app, BaseApplication.application)
        val koin = GlobalContext.get()
        // koin.get throws if a type has no definition, so any type left out of the modules fails
        // the test here, before assertNotNull runs.
        listOf(PlayIntegrityClient::class, BlackListedAppsHelper::class, AttributionUseCase::class,
            InstallTrackingRepository::class, PlayIntegrityRepository::class, BasketRepository::class,
            BootViewModel::class).forEach { assertNotNull(koin.get<Any>(it)) }

        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notificationChannels.map { it.id }.toSet()
        // Compared as an exact set, so adding, removing or renaming a channel makes this fail.
        assertEquals(setOf("Default", "Offers", "Promotions"), channels)

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The launcher must be BootActivity, the screen every boot test starts from.
        assertEquals(BootActivity::class.java.name, launcher?.component?.className)
    }
}
