/*
 * Carries device identifiers, a package id and the installed package list. Gson maps each field to
 * a snake_case JSON key, and the Parcelable methods pass the object between Android components.
 * writeToParcel and createFromParcel must use the same field order, and the list goes as a count
 * followed by each entry.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TrackingData(
    @SerializedName("device_model")
    var deviceModel: String = "",
    @SerializedName("android_id")
    var androidId: String = "",
    @SerializedName("ga_id")
    var gaId: String = "",
    @SerializedName("adv_id")
    var advId: String = "",
    @SerializedName("gsf_id")
    var gsfId: String = "",
    @SerializedName("drm_id")
    var drmId: String = "",
    @SerializedName("app_set_id")
    var appSetId: String = "",
    @SerializedName("package_id")
    var packageId: String = "",
    @SerializedName("current_installed_apps")
    var currentInstalledApps: ArrayList<InstalledPackageModel> = ArrayList()
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceModel)
        parcel.writeString(androidId)
        parcel.writeString(gaId)
        parcel.writeString(advId)
        parcel.writeString(gsfId)
        parcel.writeString(drmId)
        parcel.writeString(appSetId)
        parcel.writeString(packageId)
        // The count tells the reader how many InstalledPackageModel entries follow; an empty list
        // writes only 0.
        parcel.writeInt(currentInstalledApps.size)
        currentInstalledApps.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TrackingData> {
        override fun createFromParcel(parcel: Parcel): TrackingData {
            // Each readString is forced non-null, matching the eight non-null String fields
            // written above in the same order.
            return TrackingData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                ArrayList<InstalledPackageModel>().apply {
                    // Uses the count written by writeToParcel; a stored 3 makes the loop decode
                    // three entries in turn from the same parcel.
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        add(InstalledPackageModel.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<TrackingData?> {
            return arrayOfNulls(size)
        }
    }
}
