/*
 * Lists the fraud or failure outcomes as a closed set of Parcelable singletons, each carrying a
 * fixed string name.
 */
package app.earn.money.online.bharat.cash.utils.fraud

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Being sealed, a when over FraudType can be exhaustive; name holds the string each object passes
 * up, e.g. VpnDetected gives "vpn".
 */
sealed class FraudType(val name: String): Parcelable{

    @Parcelize
    data object BLADetected : FraudType("bl_apps")


    @Parcelize
    data object LessAppDetected : FraudType("less_apps_detected")

    @Parcelize
    data object ModAppDetected: FraudType("mod_app")

    @Parcelize
    data object Clone : FraudType("clone")


    @Parcelize
    data object VpnDetected : FraudType("vpn")

    @Parcelize
    data object RootedDevice : FraudType("rooted")

    /**
     * ApiError and NetworkCallManipulated sit in the same set as the device checks.
     */
    @Parcelize
    data object ApiError : FraudType("api_error")

    @Parcelize
    data object NetworkCallManipulated : FraudType("network_call_manipulated")

    @Parcelize
    data object DeveloperOptions : FraudType("developer_options")

    @Parcelize
    data object Emulator : FraudType("emulator")


}
