/*
 * Defines constant event-name strings for WebView load start, stop and error, and for Play
 * Integrity allowed or blocked results.
 */
package app.earn.money.online.bharat.cash.utils.analytics

object AnalyticsEvents {
    const val WEBVIEW_LOAD_START = "webview_load_start"
    const val WEBVIEW_LOAD_STOP = "webview_load_stop"
    const val WEBVIEW_LOAD_ERROR = "webview_load_error"
    const val PLAY_INTEGRITY_ACCESS_ALLOWED = "play_integrity_access_allowed"
    const val PLAY_INTEGRITY_ACCESS_BLOCKED = "play_integrity_access_blocked"
}
