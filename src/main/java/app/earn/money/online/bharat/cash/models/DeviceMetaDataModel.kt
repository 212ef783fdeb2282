/*
 * Holds a description of the device, which Gson maps to the snake_case keys in its annotations and
 * Android can pass as a Parcelable. The Parcel constructor must read the seven fields in the same
 * order and with the same types that writeToParcel writes them, or values land in the wrong
 * fields.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeviceMetaDataModel(
    @SerializedName("android_version")
    val androidVersion: String,
    @SerializedName("api_level")
    val apiLevel: Int,
    @SerializedName("brand")
    val brand: String,
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("up_time")
    val deviceUpTime: Long,
    @SerializedName("tz")
    val timeZone: String
) : Parcelable {
    /**
     * Each !! throws if a string slot held null, so every string property must be non-null when
     * written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(androidVersion)
        parcel.writeInt(apiLevel)
        parcel.writeString(brand)
        parcel.writeString(manufacturer)
        parcel.writeString(model)
        parcel.writeLong(deviceUpTime)
        parcel.writeString(timeZone)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object through the name CREATOR when it rebuilds instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<DeviceMetaDataModel> {
        override fun createFromParcel(parcel: Parcel): DeviceMetaDataModel {
            return DeviceMetaDataModel(parcel)
        }

        override fun newArray(size: Int): Array<DeviceMetaDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
