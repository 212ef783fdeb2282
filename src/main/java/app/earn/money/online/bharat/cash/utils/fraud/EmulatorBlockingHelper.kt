/*
 * Decides whether the app runs on an emulator by chaining four heuristics with short-circuit OR:
 * Build property values, known emulator files and sockets, product and hardware substrings, and
 * BlueStacks install paths. The first heuristic that matches makes isDeviceAnEmulator return true
 * and skips the rest. The path arrays are read by checkEmulatorFiles through the shared checkFiles
 * loop.
 */
package app.earn.money.online.bharat.cash.utils.fraud

import android.os.Build
import java.io.File
import java.util.Locale

object EmulatorBlockingHelper {


    fun isDeviceAnEmulator(): Boolean {
        // Build property checks run first, so the file system is probed only when they all fail.
        return checkBuildConfig() || checkEmulatorFiles() || checkProductAndHardware() || isBlueStacksEnv()
    }


    // Checks Build properties for values known from emulators
    private fun checkBuildConfig(): Boolean {
        if (Build.FINGERPRINT.startsWith("generic")) {
            return true
        }
        if (Build.MODEL.contains("google_sdk")) {
            return true
        }
        if (Build.MODEL.lowercase(Locale.ROOT)
                .contains("droid4x")
        ) {
            return true
        }
        if (Build.MODEL.contains("Emulator")) {
            return true
        }
        if (Build.MODEL.contains("Android SDK built for x86")) {
            return true
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return true
        }
        if (Build.HARDWARE == "goldfish") {
            return true
        }
        if (Build.HARDWARE == "vbox86") {
            return true
        }
        if (Build.HARDWARE.lowercase(Locale.getDefault())
                .contains("nox")
        ) {
            return true
        }
        if (Build.PRODUCT == "sdk") {
            return true
        }
        if (Build.PRODUCT == "google_sdk") {
            return true
        }
        if (Build.PRODUCT == "sdk_x86") {
            return true
        }
        if (Build.PRODUCT == "vbox86p") {
            return true
        }
        if (Build.PRODUCT.lowercase(Locale.getDefault())
                .contains("nox")
        ) {
            return true
        }
        // The last step is true for a board containing "nox", otherwise only when brand and device
        // both start with "generic"; brand "generic" with device "x" gives false.
        return if (Build.BOARD.lowercase(Locale.getDefault())
                .contains("nox")
        ) {
            true
        } else Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith(
            "generic"
        )
    }

    // Check Emulator files
    private fun checkEmulatorFiles(): Boolean {
        // Each group is tried in turn, and the first existing path in any group ends the check
        // with true.
        return checkFiles(GENY_FILES)
                || checkFiles(ANDY_FILES)
                ||  checkFiles(NOX_FILES)
            || checkFiles(X86_FILES)
            || checkFiles(PIPES)
    }

    private fun checkProductAndHardware(): Boolean {
        // Matches by substring rather than equality, so any product containing "sdk" counts, and
        // "ranchu" hardware is caught although checkBuildConfig does not test for it.
        if (Build.PRODUCT.contains("sdk") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu")
        ) {
            return true
        }
        return false
    }

    /**
     * These arrays are initialized with the object, before any of its functions can run, so
     * declaring them after checkEmulatorFiles is harmless.
     */
    private val GENY_FILES =
        arrayOf("/dev/socket/genyd", "/dev/socket/baseband_genyd")
    private val PIPES = arrayOf("/dev/socket/qemud", "/dev/qemu_pipe")
    private val X86_FILES = arrayOf(
        "ueventd.android_x86.rc",
        "x86.prop",
        "ueventd.ttVM_x86.rc",
        "init.ttVM_x86.rc",
        "fstab.ttVM_x86",
        "fstab.vbox86",
        "init.vbox86.rc",
        "ueventd.vbox86.rc"
    )
    private val ANDY_FILES =
        arrayOf("fstab.andy", "ueventd.andy.rc")
    private val NOX_FILES =
        arrayOf("fstab.nox", "init.nox.rc", "ueventd.nox.rc")


    private fun isBlueStacksEnv(): Boolean {
        // Kept separate from the file groups above and probed only after every other heuristic has
        // returned false.
        val list = arrayOf(
            "/system/app/BlueStacksHome.apk", "/system/app/BlueStacksServices.apk",
            "/system/lib/libBlueStacks.so", "/mnt/windows/BstSharedFolder"
        )
        // Stops at the first path that exists.
        for (i in list.indices) {
            val file = File(list[i])
            return if (file.exists()) {
                true
            } else {
                continue
            }
        }
        return false
    }


    /**
     * Returns true on the first path that exists; an empty array returns false.
     */
    private fun checkFiles(targets: Array<String>): Boolean {
        for (path in targets) {
            val file = File(path)
            if (file.exists()) {
                return true
            }
        }
        return false
    }
}
