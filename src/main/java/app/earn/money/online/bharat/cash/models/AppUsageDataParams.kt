/*
 * Carries a start and end time as mutable longs, both defaulting to 0, for Gson serialization and
 * Parcelable transfer.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AppUsageDataParams(
    @SerializedName("start_time") var startTime: Long = 0,
    @SerializedName("end_time") var endTime: Long = 0
) : Parcelable {

    /**
     * Reads startTime and then endTime, matching the write order in writeToParcel; swapping either
     * side would exchange the two values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppUsageDataParams> {
        override fun createFromParcel(parcel: Parcel): AppUsageDataParams {
            return AppUsageDataParams(parcel)
        }

        override fun newArray(size: Int): Array<AppUsageDataParams?> {
            return arrayOfNulls(size)
        }
    }
}
