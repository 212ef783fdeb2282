/*
 * Gson request body using the key names in each annotation; unlike most models here, it is not
 * Parcelable.
 */
package app.earn.money.online.bharat.cash.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class InstallTrackingRequest(
    @SerializedName(value = "gaid")
    val gaid: String,
    @SerializedName(value = "ref_url")
    val refUrl: String,
    @SerializedName(value = "c_install_time")
    val cInstallTime: Long,
)
