/*
 * Holds a signed-in account's ID token, email, display name and photo URL, all nullable, mapped to
 * snake_case JSON keys by Gson and passed between Android components as a Parcelable.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AccountInfo(
    @SerializedName("id_token") val idToken: String?,
    @SerializedName("email_id") val emailId: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("photo_url") val photoUrl: String?
) : Parcelable {
    /**
     * Reads the four strings in exactly the order writeToParcel writes them; changing the order on
     * either side silently swaps fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(idToken)
        parcel.writeString(emailId)
        parcel.writeString(displayName)
        parcel.writeString(photoUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable machinery can find it when rebuilding instances.
     */
    companion object CREATOR : Parcelable.Creator<AccountInfo> {
        override fun createFromParcel(parcel: Parcel): AccountInfo {
            return AccountInfo(parcel)
        }

        override fun newArray(size: Int): Array<AccountInfo?> {
            return arrayOfNulls(size)
        }
    }
}
