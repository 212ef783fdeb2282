/*
 * Tells whether the currently active network uses a VPN transport.
 */
package app.earn.money.online.bharat.cash.utils.fraud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object VpnDetector {

    fun isVPNConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // A null active network or null capabilities, as with no connection, gives false instead
        // of an exception.
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
    }
}
