/*
 * Wraps a Play Integrity token, which Gson maps to the JSON key token.
 */
package app.earn.money.online.bharat.cash.models

import com.google.gson.annotations.SerializedName

data class PlayIntegrityToken(
    @SerializedName("token")
    val token : String
)
