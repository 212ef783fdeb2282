/*
 * Carries a server error message and a numeric code, which defaults to -1 when built without one.
 */
package app.earn.money.online.bharat.cash.network.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("error")
    val error: String,
    @SerializedName("err_code")
    val errorCode: Int = -1
)
