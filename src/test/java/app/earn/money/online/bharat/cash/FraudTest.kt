/*
 * Runs FraudDetector.validateFraud with chosen check names and reads the JSON it returns, which
 * has one key for each name asked for and no others. Device state comes from the shadow package
 * manager, secure settings and ShadowBuild; the guard list comes from ApiServer, or in one test
 * from a BasketService bound in Koin that hands out prepared responses in turn.
 */
package app.earn.money.online.bharat.cash

import android.content.pm.PackageInfo
import android.provider.Settings
import app.earn.money.online.bharat.cash.models.BLAppsNetworkResponse
import app.earn.money.online.bharat.cash.network.provider.ApiProvider
import app.earn.money.online.bharat.cash.network.service.BasketService
import app.earn.money.online.bharat.cash.utils.fraud.BlackListedAppsHelper
import app.earn.money.online.bharat.cash.utils.fraud.EmulatorBlockingHelper
import app.earn.money.online.bharat.cash.utils.fraud.FraudDetector
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class FraudTest : AppTestBase() {
    /**
     * runBlocking runs the suspending check to the end on the test thread, so its result can be
     * asserted at once.
     */
    private fun check(vararg checks: String): JsonObject = runBlocking { FraudDetector().validateFraud(checks.toList()) }

    private fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

    @Test
    fun fraudChecksReportTheDeviceAndInstalledGuardListedApps() {
        server.guardPackages.addAll(listOf("com.bad.app", "com.other.bad"))
        server.appCount = 5
        install("com.bad.app")
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)

        val result = check("rooted", "emulator", "vpn", "developer_options", "clone", "bl_apps", "less_apps_detected")
        // Only the listed package that is installed is reported, not com.other.bad; the value is a
        // JSON array stored as a string.
        assertEquals("""["com.bad.app"]""", result["bl_apps"].asString)
        assertTrue(result["developer_options"].asBoolean)
        // Robolectric's files directory is not the production one.
        assertTrue(result["clone"].asBoolean)
        assertFalse(result["vpn"].asBoolean)
        // From Android 10 on, the app count is not compared.
        assertFalse(result["less_apps_detected"].asBoolean)
        assertEquals(setOf("rooted", "emulator", "vpn", "developer_options", "clone", "bl_apps", "less_apps_detected"), result.keySet())

        assertEquals(setOf("vpn"), check("vpn").keySet())
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        // Set back to 0, developer options read as false.
        assertFalse(check("developer_options")["developer_options"].asBoolean)
    }

    @Test
    fun lessAppsCheckFetchesTheGuardListWhenNothingElseDid() {
        server.appCount = 3
        check("less_apps_detected")
        // Nothing else fetched the guard list, so the app count check did, leaving the server's
        // count of 3 in the helper.
        assertEquals(3, GlobalContext.get().get<BlackListedAppsHelper>().blackListedModel?.appCount)
    }

    @Test
    fun tamperedOrIncompleteGuardListGivesNoMatchesAndIsFetchedAgain() {
        server.guardPackages.add("com.bad.app")
        install("com.bad.app")
        // Each fetch returns the next prepared response and counts itself in fetches.
        val served = mutableListOf<BLAppsNetworkResponse>()
        var fetches = 0
        loadKoinModules(module {
            single<BasketService> {
                object : BasketService {
                    override suspend fun getBlackListedApps(xPn: String) = served[fetches++]
                }
            }
        })
        val real = runBlocking { ApiProvider.basketService.getBlackListedApps(app.packageName) }
        // Two altered copies of the server's real list, one with c replaced and one with ex
        // emptied, come before the real list itself.
        served += listOf(real.copy(c = "0".repeat(64)), real.copy(ex = ""), real)

        // Each altered copy gives no matches and is not kept, so the next check fetches again.
        assertEquals("[]", check("bl_apps")["bl_apps"].asString)
        assertEquals("[]", check("bl_apps")["bl_apps"].asString)
        assertEquals("""["com.bad.app"]""", check("bl_apps")["bl_apps"].asString)
        // A verified list is kept: no further fetch.
        assertEquals("""["com.bad.app"]""", check("bl_apps")["bl_apps"].asString)
        // Four checks but three fetches: two rejected lists and the one that was kept.
        assertEquals(3, fetches)
    }

    @Test
    fun emulatorHeuristicsReadTheBuildValues() {
        // All values start as a real-looking device, so each change below tests one heuristic at a
        // time.
        ShadowBuild.setFingerprint("acme/phone/phone:14/UP1A/1:user/release-keys")
        ShadowBuild.setModel("Phone 9")
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setProduct("phone")
        ShadowBuild.setBrand("acme")
        ShadowBuild.setDevice("phone")
        ShadowBuild.setBoard("board")
        assertFalse(EmulatorBlockingHelper.isDeviceAnEmulator())
        // Hardware ranchu alone makes it an emulator.
        ShadowBuild.setHardware("ranchu")
        assertTrue(EmulatorBlockingHelper.isDeviceAnEmulator())
        ShadowBuild.setHardware("qcom")
        // Brand generic alone stays false; with device generic_x86 as well, the result turns true.
        ShadowBuild.setBrand("generic")
        assertFalse(EmulatorBlockingHelper.isDeviceAnEmulator())
        ShadowBuild.setDevice("generic_x86")
        assertTrue(EmulatorBlockingHelper.isDeviceAnEmulator())
    }
}
