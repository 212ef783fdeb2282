/*
 * Builds a JSON report of device-integrity checks for a caller-supplied list of check names, which
 * are matched against FraudType enum names. Each requested check adds one property keyed by its
 * name; unrequested checks leave no key. Most checks delegate to helper objects, and the
 * blacklisted-app helper is injected through Koin. That helper's cached model must be loaded
 * before the installed-app-count check can read its threshold.
 */
package app.earn.money.online.bharat.cash.utils.fraud

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.R
import app.earn.money.online.bharat.cash.utils.appography.AppographyUtils
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.BLADetected
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.Clone
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.DeveloperOptions
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.Emulator
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.LessAppDetected
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.RootedDevice
import app.earn.money.online.bharat.cash.utils.fraud.FraudType.VpnDetected
import app.earn.money.online.bharat.cash.utils.logger.Logger
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FraudDetector : KoinComponent {

	private val blackListedAppsHelper: BlackListedAppsHelper by inject()

	/**
	 * Runs on the IO dispatcher. Checks run in a fixed order regardless of list order, and a name
	 * that appears more than once is still checked only once.
	 */
	suspend fun validateFraud(checkList: List<String>): JsonObject = withContext(Dispatchers.IO) {
		val json = JsonObject()

		if (checkList.contains(RootedDevice.name)) {
			json.addProperty(RootedDevice.name, RootBlockHelper.isDeviceRooted())
		}

		if (checkList.contains(Emulator.name)) {
			json.addProperty(Emulator.name, EmulatorBlockingHelper.isDeviceAnEmulator())
		}

		if (checkList.contains(VpnDetected.name)) {
			json.addProperty(VpnDetected.name, VpnDetector.isVPNConnected(BaseApplication.application))
		}

		if (checkList.contains(DeveloperOptions.name)) {
			json.addProperty(
				DeveloperOptions.name,
				isDeveloperOptionsEnabled(BaseApplication.application) && !Logger.DEBUG
			)
		}

		if (checkList.contains(Clone.name)) {
			json.addProperty(Clone.name, isClone())
		}

		if (checkList.contains(BLADetected.name)) {
			val checkForBlacklistedApps = blackListedAppsHelper.checkForBlacklistedApps()
			// The helper's result is serialized to a JSON string and stored as a string value, not
			// as a nested object.
			json.addProperty(BLADetected.name, Gson().toJson(checkForBlacklistedApps))
		}

		if (checkList.contains(LessAppDetected.name)) {
			// Loads the model on demand so appCount is available even when BLADetected was not
			// requested.
			if (blackListedAppsHelper.blackListedModel == null) {
				blackListedAppsHelper.checkForBlacklistedApps()
			}
			val installedApps = AppographyUtils.getAllPackages(false)
			json.addProperty(
				LessAppDetected.name, 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) false else installedApps.size < (blackListedAppsHelper.blackListedModel?.appCount ?: 0)
			)
		}

		return@withContext json
	}

	private fun isDeveloperOptionsEnabled(context: Context): Boolean {
		return kotlin.runCatching {
			// Any exception reading the setting counts as disabled.
			Settings.Secure.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
		}.getOrElse { false }
	}

	/**
	 * Returns true whenever the private files directory differs from the expected path stored as a
	 * string resource.
	 */
	fun isClone(): Boolean {
		val correctFileDir = BaseApplication.application.getString(R.string.app_directory_prod)
		return BaseApplication.application.filesDir.path != correctFileDir
	}
}
