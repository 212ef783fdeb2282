/*
 * Supports the incentive flow with usage-access checks, per-package usage queries over time
 * windows, URL launching, a basket file write and a user key. The usage checks chain:
 * wasAppOpenedToday and wasAppOpenedInPast build a window and call the single-package query, which
 * runs the all-packages query on the IO dispatcher and picks one entry. That data depends on the
 * usage-access grant, which isAppUsagePermissionGranted reports and requestUsageAccessPermission
 * lets the user give in settings. The object keeps no state of its own; everything comes from
 * BaseApplication.application.
 */
package app.earn.money.online.bharat.cash.utils

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.widget.Toast
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.R
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IncentUtils {
    /**
     * Checks if a application is a System Application
     */
    fun isSystemApp(applicationInfo: ApplicationInfo): Boolean {
        // Either flag counts, so an updated preinstalled app is still reported as a system app.
        return applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 || applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
    }

    /**
     * Checks if the App Usage access permission is granted to the application
     */
    fun isAppUsagePermissionGranted(): Boolean {
        val appOpsManager =
            BaseApplication.application.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            /*
             * Since `unsafeCheckOpNoThrow` is only available on level 29+ and `checkOpNoThrow` is deprecated from
             * level 29+, let's use the right tool for the right build.
             */
            appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                BaseApplication.application.packageName
            )
        } else {
            appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                BaseApplication.application.packageName
            )
        }

        // MODE_DEFAULT defers to the manifest PACKAGE_USAGE_STATS check; otherwise only
        // MODE_ALLOWED gives true, so MODE_IGNORED or MODE_ERRORED yield false.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            BaseApplication.application.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    /**
     * Calls the usage access permission settings page
     */
    fun requestUsageAccessPermission(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            // If no activity accepts the package-scoped intent, the catch retries with the general
            // usage-access screen.
            intent.data = Uri.fromParts("package", "app.earn.money.online.bharat.cash", null)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
    }

    /**
     * Queries the usage stats for a package in a time range.
     */
    suspend fun getAppUsageStatsData(
        packageName: String, startDateMillis: Long, endDateMillis: Long,
    ): UsageStats? {
        return withContext(Dispatchers.IO) {
            val usageStatsData = getAppUsageStatsData(startDateMillis, endDateMillis)
            // Null when the package had no usage aggregated in the window.
            usageStatsData[packageName]
        }
    }

    /**
     * Queries the usage stats for all packages in a time range.
     */
    suspend fun getAppUsageStatsData(
        startDateMillis: Long,
        endDateMillis: Long,
    ): Map<String, UsageStats> {
        return withContext(Dispatchers.IO) {
            val usageStatsManager =
                BaseApplication.application
                    .getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            usageStatsManager.queryAndAggregateUsageStats(startDateMillis, endDateMillis)
        }
    }

    /**
     * With days = 7 at noon on the 10th, the window runs from noon on the 3rd to now. A package
     * without stats gets lastTimeUsed 0, which lies before any such window, so the result is
     * false; otherwise it is true only when lastTimeUsed lies within the window, bounds included.
     */
    suspend fun wasAppOpenedInPast(packageName: String, days: Int): Boolean {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -days)
        val endTimeMillis = Calendar.getInstance().timeInMillis
        val beginTimeMillis = calendar.timeInMillis
        val stats = getAppUsageStatsData(packageName, beginTimeMillis, endTimeMillis)
        val timeUsed = stats?.lastTimeUsed ?: 0L
        return !(beginTimeMillis > timeUsed || timeUsed > endTimeMillis)
    }

    /**
     * To verify whether the given app was used today
     */
    suspend fun wasAppOpenedToday(packageName: String): Boolean {
        val calendar = Calendar.getInstance()
        // The window starts at local midnight today, so use at 23:59 yesterday does not count.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val beginTimeMillis = calendar.timeInMillis
        val endTimeMillis = Calendar.getInstance().timeInMillis
        val stats = getAppUsageStatsData(packageName, beginTimeMillis, endTimeMillis)
        val timeUsed = stats?.lastTimeUsed ?: 0L
        return !(beginTimeMillis > timeUsed || timeUsed > endTimeMillis)
    }

    /**
     * Launches the given url in external browser if a web browser is installed.
     * Shows an error message if a web browser cannot be found or if the url is invalid.
     */
    fun launchUrl(context: Context?, url: String?) {
        // A null url or a missing browser ends in a short toast; a null context skips both the
        // launch and the toast.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            context?.startActivity(intent)
        }.onFailure {
            context?.let {
                it.toast(it.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Writes a string to a file.
     * If the file doesn't exist, it will be created.
     */
    suspend fun Context.writeBasketData(data: String): File {
        return withContext(Dispatchers.IO) {
            val basketFile = File(filesDir, "basket")
            // An existing file is kept by createNewFile, then writeText replaces its contents, so
            // only the latest data remains.
            basketFile.createNewFile()
            basketFile.writeText(data)
            basketFile
        }
    }

    fun generateUserKey(id: String, number: String): String {
        // The concatenation has no separator, so pairs such as "12","3" and "1","23" give the same
        // key; the same pair always gives the same key.
        return (id + number).toMd5().toMd5()
    }
}
