/*
 * Compile-time string constants, inlined at each use, so every reference shares one spelling.
 */
package app.earn.money.online.bharat.cash.models

object IntentConstants {
    const val DEEP_LINK = "DEEP_LINK"
    const val NOTIFICATION_KEY = "key"
    const val NOTIFICATION_ENTITIY_TYPE = "entity_type"
    const val NOTIFICATION_ENTITIY_ID = "entity_id"
    const val DATA_URI = "DATA_URI"
    const val WEB_APP_URL = "WEB_APP_URL"
}
