/*
 * Describes an installed app (install time, name, version name and number, package, signature
 * strings) for Gson serialization and Parcelable transfer; the parcel constructor and
 * writeToParcel must keep the same field order.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AppMetaDataModel(
    @SerializedName("app_install_time") val appInstallTime: Long,
    @SerializedName("app_name") val appName: String,
    @SerializedName("app_version_name") val appVersionName: String,
    @SerializedName("app_version_number") val appVersionNumber: Int,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("signature") val signature: List<String>?,
) : Parcelable {

    /**
     * The !! on the three strings throws NullPointerException if a null string was parcelled,
     * while signature can come back null because createStringArrayList returns null for a null
     * list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(appInstallTime)
        parcel.writeString(appName)
        parcel.writeString(appVersionName)
        parcel.writeInt(appVersionNumber)
        parcel.writeString(packageName)
        // Writes a length prefix followed by the strings, which createStringArrayList reads back.
        parcel.writeStringList(signature)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppMetaDataModel> {
        override fun createFromParcel(parcel: Parcel): AppMetaDataModel {
            return AppMetaDataModel(parcel)
        }

        override fun newArray(size: Int): Array<AppMetaDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
