/*
 * Gathers information about installed apps and about the device, and opens other apps or their
 * settings screens. The two package maps are filled by getInstalledPackages and
 * getUserInstalledPackages. isAppInstalled fills the first map on demand, while
 * getInstalledAppIcon and getInstalledAppName only read it, so they return null until something
 * has loaded it. Package lookups go through the PackageManager of BaseApplication.application.
 * getAppMeta combines package details with getSignature, which turns each signing certificate into
 * a SHA-256 hash encoded as Base64.
 */
package app.earn.money.online.bharat.cash.utils

import android.app.usage.UsageStats
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.drawable.Drawable
import android.icu.util.TimeZone
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log

import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.models.AppMetaDataModel
import app.earn.money.online.bharat.cash.models.DeviceMetaDataModel

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.text.Charsets

object AppUtils {

    /**
     * Cache of installed applications keyed by package name, excluding this app.
     * getInstalledPackages clears and rebuilds it on each call.
     */
    private val installedPackagesSet = HashMap<String, ApplicationInfo>()
    /**
     * Filled like installedPackagesSet, but it also leaves out every app that
     * IncentUtils.isSystemApp reports as a system app.
     */
    private val userInstalledPackagesSet = HashMap<String, ApplicationInfo>()

    fun getAppInstallTime(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }

    /**
     * Answers from the last snapshot unless the cache is empty or reloadPackages is true, so an
     * app installed since the last scan reads as absent until a reload. An empty scan result
     * triggers a rescan on every call.
     */
    fun isAppInstalled(packageName: String, reloadPackages: Boolean = false): Boolean {
        if (installedPackagesSet.isEmpty() || reloadPackages) getInstalledPackages()
        return installedPackagesSet.containsKey(packageName)
    }

    fun getInstalledPackages(): HashMap<String, ApplicationInfo> {
        try {
            // Clearing in place keeps the same map object across calls. If the query throws, the
            // map is returned empty or partly filled, and the error is only printed.
            installedPackagesSet.clear()
            val packageManager = BaseApplication.application.packageManager
            val installedApps =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (info in installedApps) {
                // Skips this app itself, so isAppInstalled returns false for the caller's own
                // package.
                if (info.packageName == BaseApplication.application.packageName) continue
                installedPackagesSet[info.packageName] = info
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return installedPackagesSet
    }

    fun getUserInstalledPackages(): HashMap<String, ApplicationInfo> {
        try {
            userInstalledPackagesSet.clear()
            val packageManager = BaseApplication.application.packageManager
            val installedApps =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (info in installedApps) {
                // Leaves out both system apps and this app, so the map holds only other apps the
                // user installed.
                if (IncentUtils.isSystemApp(info) || info.packageName == BaseApplication.application.packageName) continue
                userInstalledPackagesSet[info.packageName] = info
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return userInstalledPackagesSet
    }

    /**
     * Reads only the cache and returns null when the package is absent or the cache has not been
     * loaded yet.
     */
    fun getInstalledAppIcon(packageName: String): Drawable? =
        installedPackagesSet[packageName]?.loadIcon(BaseApplication.application.packageManager)

    fun getInstalledAppName(packageName: String): String? {
        return installedPackagesSet[packageName]
            ?.loadLabel(BaseApplication.application.packageManager)?.toString()
    }

    /**
     * Returns 0 when IncentUtils finds no usage stats for the package within the startTime to
     * endTime window.
     */
    suspend fun getAppInForegroundTime(
        packageName: String, startTime: Long, endTime: Long
    ): Long {
        val usageStats: UsageStats? =
            IncentUtils.getAppUsageStatsData(packageName, startTime, endTime)
        return usageStats?.totalTimeInForeground ?: 0L
    }

    /**
     * Only NameNotFoundException is caught, so an uninstalled package gives null. The signature
     * field may still be null when getSignature cannot read any signer.
     */
    fun getAppMeta(androidPackageName: String): AppMetaDataModel? {
        return try {
            val info = BaseApplication.application.packageManager.getPackageInfo(
                androidPackageName, PackageManager.GET_META_DATA
            )
            AppMetaDataModel(
                appInstallTime = info.firstInstallTime,
                appName = info.applicationInfo.loadLabel(BaseApplication.application.packageManager)
                    .toString(),
                appVersionName = info.versionName,
                appVersionNumber = info.versionCode,
                packageName = info.packageName,
                signature = getSignature(androidPackageName)
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * deviceUpTime is SystemClock.uptimeMillis, which counts milliseconds since boot excluding
     * deep sleep. timeZone is the default zone's ID string.
     */
    fun getDeviceMeta(): DeviceMetaDataModel {
        return DeviceMetaDataModel(
            androidVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            brand = Build.BRAND,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            deviceUpTime = SystemClock.uptimeMillis(),
            timeZone = TimeZone.getDefault().id
        )
    }

    /**
     * When the package has no launch intent, startActivity receives null and the thrown error is
     * caught. That case, and any other failure to start, returns false.
     */
    fun launchApp(packageName: String): Boolean {
        try {
            val launchIntent: Intent? = BaseApplication.application.packageManager
                .getLaunchIntentForPackage(packageName)
            BaseApplication.application.startActivity(launchIntent)
            return true
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Returns null for a null or empty name, or when no key could be produced, so callers never
     * receive an empty list.
     */
    fun getSignature(androidPackageName: String?): List<String>? {
        if (androidPackageName.isNullOrEmpty()) return null
        val signaturesList: MutableList<String> = mutableListOf<String>()
        try {
            // API 33 and above use the PackageInfoFlags overload, API 28 to 32 use the int flag,
            // and older versions fall back to the deprecated GET_SIGNATURES flag.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BaseApplication.application.packageManager
                    .getPackageInfo(androidPackageName,
                        PackageManager.PackageInfoFlags
                            .of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BaseApplication.application.packageManager
                    .getPackageInfo(androidPackageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                BaseApplication.application.packageManager
                    .getPackageInfo(androidPackageName, PackageManager.GET_SIGNATURES)
            }

            // From API 28 the signers come from signingInfo.apkContentsSigners, which matches the
            // GET_SIGNING_CERTIFICATES request above.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // Adds one key per signer, in the order the platform returns them, and logs each key
            // with the signature's hashCode.
            for (signature in signatures) {
                signaturesList.add(generateKey(signature))
                Log.d("App Signature",
                    "Package: $androidPackageName Signature key: ${
                        generateKey(signature)
                    } ${signature.hashCode()}")
            }

        } catch (e: Exception) {
            // Do nothing
        }
        // Any exception during the lookup is swallowed, so keys added before a failure are still
        // returned.
        return if (signaturesList.isNotEmpty()) signaturesList else null
    }

    /**
     * A SHA-256 digest is 32 bytes. With Base64.DEFAULT this becomes 44 characters followed by a
     * newline, and that newline is part of every key stored in the list.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun generateKey(signature: Signature): String {
        //Get an instance of the SHA-256 Message Digest
        val md: MessageDigest = MessageDigest.getInstance("SHA256")
        //add the signature to the Message Digest
        md.update(signature.toByteArray())
        //Get the digest as a byte array, BASE64 encode it then convert it into a string
        return String(Base64.encode(md.digest(), Base64.DEFAULT), Charsets.UTF_8)
    }

    /**
     * Acts only when constant equals "NOTIFICATIONS". Any other value returns without starting an
     * activity.
     */
    fun openAppSettings(context: Context, androidPackageName: String, constant: String) {
        if (constant == "NOTIFICATIONS") {
            context.startActivity(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, androidPackageName)
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is
                        // not an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        data = Uri.fromParts("package", androidPackageName, null)
                    }
                }
            )
        }
    }

}
