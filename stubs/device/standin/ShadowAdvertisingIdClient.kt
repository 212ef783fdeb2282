// Stand-in for Google Play services' advertising id on the device, at the library's entry point
// (AdvertisingIdClient.getAdvertisingIdInfo), as a Robolectric shadow. With a gaid set it answers
// that id; without one the library's own code runs and finds no Play services. For the start and the
// tests.
package standin

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(AdvertisingIdClient::class)
class ShadowAdvertisingIdClient {
    companion object {
        var gaid: String? = null

        /**
         * With gaid set, limit-ad-tracking is always false and the library's main-thread check,
         * which throws IllegalStateException, is skipped.
         */
        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
            gaid?.let { AdvertisingIdClient.Info(it, false) }
                ?: reflector(Library::class.java).getAdvertisingIdInfo(context)
    }

    @ForType(AdvertisingIdClient::class)
    interface Library {
        @Static
        @Direct
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info
    }
}
