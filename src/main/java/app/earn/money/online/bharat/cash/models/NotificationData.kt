/*
 * Holds the id and type of the entity a notification refers to. Gson maps them from the JSON keys
 * entity_id and entity_type, and the Parcelable methods let the object be passed between Android
 * components.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NotificationData(
    @SerializedName("entity_id")
    var entityId: String? = null,
    @SerializedName("entity_type")
    val entityType: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(entityId)
        dest.writeString(entityType)
    }

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel): NotificationData {
            // Reads the strings in the order writeToParcel writes them, entityId then entityType;
            // either may come back null because both fields are nullable.
            return NotificationData(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }
}
