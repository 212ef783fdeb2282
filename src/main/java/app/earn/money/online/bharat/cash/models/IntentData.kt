/*
 * Holds an optional notification and an optional deep link, mapped to JSON keys and passed through
 * a Parcel. Both fields default to null and can be changed later.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IntentData(
    @SerializedName(value = "notification")
    var notification: NotificationData? = null,
    @SerializedName(value = "deep_link")
    var deepLink: String? = null
) : Parcelable {

    // A leading 0 marks an absent notification, 1 a present one
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else NotificationData.CREATOR.createFromParcel(parcel),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Copying the var into a local lets the null check smart-cast it, since the property could
        // change between the check and the call.
        val notification = this.notification
        if (notification == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            notification.writeToParcel(parcel, flags)
        }
        // writeString accepts null, so a missing deep link round-trips as null without a marker.
        parcel.writeString(deepLink)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IntentData> {
        override fun createFromParcel(parcel: Parcel): IntentData {
            return IntentData(parcel)
        }

        override fun newArray(size: Int): Array<IntentData?> {
            return arrayOfNulls(size)
        }
    }
}
