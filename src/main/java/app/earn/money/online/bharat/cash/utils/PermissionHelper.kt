/*
 * Maps a permission name to a three-state AccessState and to the matching way of asking for it,
 * for notifications and usage access only. An activity constructs it with itself as context and a
 * launcher registered for the runtime permission request. checkPermissions and getPermissions then
 * dispatch on the same two permission strings, and any other string yields NOT_SUPPORTED or does
 * nothing. The usage-access check reads the same app op as IncentUtils but reports GRANTED or
 * DENIED instead of a Boolean.
 */
package app.earn.money.online.bharat.cash.utils

import android.Manifest
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import app.earn.money.online.bharat.cash.BaseApplication

class PermissionHelper(
    private val context: Context,
    private val requestPermissionLauncher: ActivityResultLauncher<String>,
) {
    fun checkPermissions(permission: String): AccessState {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> isNotificationPermissionGranted()
            Manifest.permission.PACKAGE_USAGE_STATS -> isAppUsagePermissionGranted()
            else -> AccessState.NOT_SUPPORTED
        }
    }

    fun getPermissions(permission: String) {
        // There is no else branch, so any permission other than the two handled leaves the call
        // without effect.
        when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> getNotificationPermission()
            Manifest.permission.PACKAGE_USAGE_STATS -> getUsageAccessPermission(context)
        }
    }

    /**
     * Requests notification permission on Android 13 and above,
     * where it has to be granted at runtime.
     */
    private fun getNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The cast requires the context to be an AppCompatActivity, otherwise it throws
            // ClassCastException. Below API 33 nothing runs, since notifications need no runtime
            // grant there, and the result arrives through the launcher's callback.
            if ((context as AppCompatActivity).shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                // Notification permission was denied before
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun getUsageAccessPermission(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.data = Uri.fromParts("package", "app.earn.money.online.bharat.cash", null)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
    }

    private fun isAppUsagePermissionGranted(): AccessState {
        val appOpsManager = BaseApplication.application.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            /*
             * Since `unsafeCheckOpNoThrow` is only available on level 29+ and `checkOpNoThrow` is deprecated from
             * level 29+, let's use the right tool for the right build.
             */
            appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), BaseApplication.application.packageName
            )
        } else {
            appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), BaseApplication.application.packageName
            )
        }
        // MODE_DEFAULT falls back to the manifest permission and MODE_ALLOWED is granted. Every
        // other mode, such as MODE_IGNORED, is DENIED.
        return when (mode) {
            AppOpsManager.MODE_DEFAULT -> if (BaseApplication.application
                    .checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
            ) AccessState.GRANTED else AccessState.DENIED

            AppOpsManager.MODE_ALLOWED -> AccessState.GRANTED
            else -> AccessState.DENIED
        }
    }

    private fun isNotificationPermissionGranted(): AccessState {
        val notificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(context)
        // areNotificationsEnabled reflects the app-level notification switch, which on API 33+
        // stays off until POST_NOTIFICATIONS is granted.
        return if (notificationManagerCompat.areNotificationsEnabled()) AccessState.GRANTED else AccessState.DENIED
    }

    /**
     * NOT_SUPPORTED marks a permission this helper does not handle, not a denial.
     */
    enum class AccessState {
        GRANTED,
        DENIED,
        NOT_SUPPORTED
    }
}
