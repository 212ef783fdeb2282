/*
 * Constant key strings kept in one object so every caller uses identical spellings.
 */
package app.earn.money.online.bharat.cash.ui.boot

/**
 * Deep link parameter keys
 */
object DeepLinkConstants {
    const val USERNAME = "userName"
    const val USER_ID = "userId"
    const val REFERRAL_CODE = "referralCode"
}
