/*
 * Gson model of a package-name list and an app count; INVALID holds the defaults, an empty list
 * and 0.
 */
package app.earn.money.online.bharat.cash.models

import com.google.gson.annotations.SerializedName

data class BlackListedModel(
    @SerializedName("packages") val packages: List<String> = listOf(),
    @SerializedName("app_count") val appCount: Int = 0
) {
    companion object {
        val INVALID = BlackListedModel()
    }
}
