/*
 * Holds one app usage session, a package name with start and end times, mapped by Gson field names
 * and passed between Android components as a Parcelable in a fixed field order.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UsageSessionModel(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("startTime")
    val startTime: Long,
    @SerializedName("endTime")
    val endTime: Long,
    @SerializedName("duration")
    val duration: Long = endTime - startTime
): Parcelable {
    /**
     * Reads must follow writeToParcel's order, and a null package string throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeLong(duration)
    }

    companion object CREATOR : Parcelable.Creator<UsageSessionModel> {
        override fun createFromParcel(parcel: Parcel): UsageSessionModel {
            return UsageSessionModel(parcel)
        }

        override fun newArray(size: Int): Array<UsageSessionModel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
