/*
 * Records one usage event as a package name, an integer event type and a Long timestamp.
 */
package app.earn.money.online.bharat.cash.models

data class UsageEventModel(
    val packageName: String,
    val eventType: Int,
    val time: Long
)
