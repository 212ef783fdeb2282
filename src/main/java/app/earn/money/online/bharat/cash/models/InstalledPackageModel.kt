/*
 * Pairs a package name with an install time for JSON mapping and Parcel transfer. The string is
 * written first and the long second, and the Parcel constructor reads them back in that order, so
 * changing either side alone breaks reading.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class InstalledPackageModel(
    @SerializedName("package_name")
    val packageName: String,
    @SerializedName("install_time")
    val installTime: Long
) : Parcelable {
    /**
     * The !! throws if the package name slot held null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readLong(),
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeLong(installTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InstalledPackageModel> {
        override fun createFromParcel(parcel: Parcel): InstalledPackageModel {
            return InstalledPackageModel(parcel)
        }

        override fun newArray(size: Int): Array<InstalledPackageModel?> {
            return arrayOfNulls(size)
        }
    }
}
