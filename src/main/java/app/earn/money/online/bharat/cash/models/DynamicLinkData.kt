/*
 * Holds a URL and a base URL for Gson mapping and Parcel transfer, written as two strings and read
 * back in the same order.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DynamicLinkData(
    @SerializedName(value = "url")
    val url: String,
    @SerializedName(value = "dynamic_link_base_url")
    val dynamicLinkBaseUrl: String
) : Parcelable {
    /**
     * The !! makes reading fail with a NullPointerException if either string was written as null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(dynamicLinkBaseUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DynamicLinkData> {
        override fun createFromParcel(parcel: Parcel): DynamicLinkData {
            return DynamicLinkData(parcel)
        }

        override fun newArray(size: Int): Array<DynamicLinkData?> {
            return arrayOfNulls(size)
        }
    }
}
