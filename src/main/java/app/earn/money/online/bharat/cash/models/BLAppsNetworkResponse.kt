/*
 * Gson model with three string fields that default to empty; INVALID is the instance built
 * entirely from those defaults.
 */
package app.earn.money.online.bharat.cash.models

import com.google.gson.annotations.SerializedName

data class BLAppsNetworkResponse(
    @SerializedName("p") val p: String = "",
    @SerializedName("c") val c: String = "",
    @SerializedName("ex") val ex: String = "",
) {
    companion object {
        val INVALID = BLAppsNetworkResponse()
    }
}
