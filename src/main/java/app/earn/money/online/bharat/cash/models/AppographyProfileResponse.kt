/*
 * Wraps the profile_id value of a JSON response as profileId through Gson.
 */
package app.earn.money.online.bharat.cash.models

import com.google.gson.annotations.SerializedName

data class AppographyProfileResponse(
    @SerializedName("profile_id") val profileId: String
)
