/*
 * Reports whether the device looks rooted by combining build-tag and file-path checks with an
 * attempt to start su, where any single positive result is enough.
 */
package app.earn.money.online.bharat.cash.utils.fraud

import android.os.Build
import java.io.File

object RootBlockHelper {

    fun isDeviceRooted(): Boolean {
        // Because of short-circuit evaluation, su is only started when every check in isRooted
        // returns false.
        return isRooted() || isSuCommandExecutable()
    }

    private fun isSuCommandExecutable(): Boolean {
        var process: Process? = null
        try {
            // Success means only that exec did not throw; the process is never waited on or read,
            // and the finally block destroys it.
            process = Runtime.getRuntime().exec("su")
            return true
        } catch (e: Exception) {
            return false
        }finally {
            try {
                process?.destroy()
            } catch (e: Exception) {
            }
        }
    }

    private fun isRooted() : Boolean {
        // Emulator status skips the test-keys and /system/xbin/su checks but not the Superuser.apk
        // check.
        val isDeviceAnEmulator: Boolean = EmulatorBlockingHelper.isDeviceAnEmulator()
        val buildTags: String? = Build.TAGS
        if (!isDeviceAnEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        if (File("/system/app/Superuser.apk").exists()) {
            return true
        }
        val file = File("/system/xbin/su")
        if (!isDeviceAnEmulator && file.exists()) {
            return true
        }
        return false
    }
}
