/*
 * Groups one package's usage events into separate start and end lists.
 */
package app.earn.money.online.bharat.cash.models

data class PackageEvents (
    val packageName : String,
    val startList : ArrayList<UsageEventModel>,
    val endList : ArrayList<UsageEventModel>
)
