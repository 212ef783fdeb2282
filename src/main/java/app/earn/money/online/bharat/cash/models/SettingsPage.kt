/*
 * Lists the settings pages; only a notifications page is defined.
 */
package app.earn.money.online.bharat.cash.models

enum class SettingsPage {
    NOTIFICATIONS
}
