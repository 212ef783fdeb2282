/*
 * Pairs an integer version code with a version name for Gson mapping.
 */
package app.earn.money.online.bharat.cash.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class JSIVersion(
    @SerializedName(value = "code")
    val code: Int,
    @SerializedName(value = "name")
    val name: String
)
