// Stand-in for the Play Store's install-referrer service on the device: registers the Play Store
// package and its GetInstallReferrerService with Robolectric, bound to a binder that answers the
// referrer given here, so InstallReferrerClient reads it through its own code. This Play Store has
// no integrity service: binding to it fails, as on a device whose Play Store lacks it. For the
// start and the tests.
package standin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStoreReferrer {
    private const val PLAY_STORE = "com.android.vending"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"

    fun install(context: Context, referrer: String, clickTime: Long = 0L, installBeginTime: Long = 0L) {
        val component = ComponentName(PLAY_STORE, SERVICE)
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PLAY_STORE
            applicationInfo = ApplicationInfo().apply {
                packageName = PLAY_STORE
                flags = ApplicationInfo.FLAG_SYSTEM
            }
            @Suppress("DEPRECATION")
            versionCode = 83_000_000
        })
        packageManager.addOrUpdateService(ServiceInfo().apply {
            packageName = PLAY_STORE
            name = SERVICE
        })
        packageManager.addIntentFilterForService(component, IntentFilter(ACTION))
        val binder = object : IGetInstallReferrerService.Stub() {
            // Unlike the Play Store's service, which answers for the package named in the request,
            // this binder ignores the request and fills in only the referrer and the two client
            // timestamps.
            override fun c(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickTime)
                putLong("install_begin_timestamp_seconds", installBeginTime)
            }
        }
        val application = shadowOf(context.applicationContext as android.app.Application)
        application.setComponentNameAndServiceForBindServiceForIntent(Intent(ACTION).setComponent(component), component, binder)
        application.declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE")
    }
}
