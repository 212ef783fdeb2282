/*
 * Two tracking states whose toString gives the lowercase value instead of the constant name.
 */
package app.earn.money.online.bharat.cash.models

import androidx.annotation.Keep

@Keep
enum class InstallTrackingStatus(val value: String) {
    TRACKED("tracked"),
    UNTRACKED("untracked")
    ;

    override fun toString(): String {
        return value
    }
}
