/*
 * Wraps a list of check names under the JSON key check_list and parcels it as one string list.
 */
package app.earn.money.online.bharat.cash.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FraudCheckParams(
    @SerializedName("check_list")
    var checkList: List<String> = emptyList(),
) : Parcelable {

    /**
     * The !! fails if the list slot was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(checkList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FraudCheckParams> {
        override fun createFromParcel(parcel: Parcel): FraudCheckParams {
            return FraudCheckParams(parcel)
        }

        override fun newArray(size: Int): Array<FraudCheckParams?> {
            return arrayOfNulls(size)
        }
    }
}
