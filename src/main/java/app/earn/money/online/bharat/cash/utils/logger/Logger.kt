/*
 * Wraps android.util.Log and puts a fixed prefix and the app version into every tag. The DEBUG
 * flag is read once from a system property and can be reassigned at runtime. It gates both d
 * overloads and decides whether the caller's tag appears.
 */
package app.earn.money.online.bharat.cash.utils.logger

import android.util.Log

object Logger {
    const val APP_VERSION: String = "v23(0.2.3-prod)"
    private const val DEBUG_PROP = "debug.flags.bharatcash.debug"
    private const val TAG_PREFIX = "BharatCash"
    var DEBUG =
        SystemPropertyReader.getBoolean(DEBUG_PROP, false)

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(getTag(tag), msg)
    }

    @JvmStatic
    fun d(tag: String, vararg msg: String) {
        // Debug output is written at verbose level, with the varargs joined one per line.
        if (DEBUG) {
            val message = msg.joinToString("\n")
            Log.v(getTag(tag), message)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String, throwable: Throwable) {
        if (DEBUG) {
            val message = "[ERROR] $msg\nError: ${throwable.localizedMessage}"
            Log.v(getTag(tag), message)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(getTag(tag), msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String, e: Exception) {
        Log.e(getTag(tag), "$msg\nException: ${e.message}")
        e.printStackTrace()
    }

    /**
     * With DEBUG on, tag "Net" becomes BharatCash[Net][version]. With it off, every caller shares
     * one tag without its own name.
     */
    @JvmStatic
    private fun getTag(tag: String) =
        if (DEBUG) "$TAG_PREFIX[$tag][$APP_VERSION]" else "$TAG_PREFIX[$APP_VERSION]"

    // Simple class name of the receiver, for use as a log tag
    val Any.TAG: String
        get() = this.javaClass.simpleName

}
