// Stand-in for androidx.ads:ads-identifier (not served at any version): only the members the app
// calls. The device has no advertising id provider app, so the lookup fails, as the library's does
// when none is installed.
package androidx.ads.identifier

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class AdvertisingIdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)

object AdvertisingIdClient {
    /**
     * Always fails and ignores context; the library first looks for an installed provider app.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): ListenableFuture<AdvertisingIdInfo> =
        Futures.immediateFailedFuture(IllegalStateException("No advertising id provider is installed"))
}
