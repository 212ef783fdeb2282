/*
 * Carries six hex colour strings for buttons, progress indicator, background and system bars, each
 * with a built-in default; Gson fills it from JSON by the SerializedName keys, and Parcelable lets
 * it travel in Bundles and Intents.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AppColorSchema(
    @SerializedName("button")
    var button : String = "#29a383",
    @SerializedName("button_text")
    var buttonText : String = "#ffffff",
    @SerializedName("circular_progress")
    var circularProgress : String = "#ffffff",
    @SerializedName("default_background")
    var defaultBackground : String = "#121113",
    @SerializedName("device_navigation_bar")
    var deviceNavigationBar : String = "#000000",
    @SerializedName("device_status_bar")
    var deviceStatusBar : String = "#000000"
): Parcelable {

    /**
     * Fields are written in constructor order, and createFromParcel reads them back only by
     * position, so both lists must change together; reordering just one would, for example, swap
     * button and buttonText.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(button)
        parcel.writeString(buttonText)
        parcel.writeString(circularProgress)
        parcel.writeString(defaultBackground)
        parcel.writeString(deviceNavigationBar)
        parcel.writeString(deviceStatusBar)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<AppColorSchema> {
        override fun createFromParcel(parcel: Parcel): AppColorSchema {
            return AppColorSchema(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AppColorSchema?> {
            return arrayOfNulls(size)
        }
    }

}
