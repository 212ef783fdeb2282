package app.earn.money.online.bharat.cash

import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// The device's answers where the tests need Google Play services or the Play Store, stood in at the
// library's entry point; everything behind that is the app's own code.

/** Play services' advertising id. */
@Implements(AdvertisingIdClient::class)
class ShadowAdvertisingIdClient {
    companion object {
        var gaid: String? = null

        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
            AdvertisingIdClient.Info(gaid ?: throw IOException("Google Play services is missing"), false)
    }
}

/** The Play Store's integrity service: a token, or the error code it fails with. */
@Implements(IntegrityManagerFactory::class)
class ShadowIntegrityManagerFactory {
    companion object {
        var token = "integrity-token"
        var errorCode: Int? = null
        var prepareCalls = 0

        @JvmStatic
        @Implementation
        fun createStandard(context: Context): StandardIntegrityManager = StandardIntegrityManager {
            prepareCalls++
            errorCode?.let { Tasks.forException(integrityException(it)) } ?: Tasks.forResult(
                StandardIntegrityManager.StandardIntegrityTokenProvider {
                    Tasks.forResult(object : StandardIntegrityManager.StandardIntegrityToken() {
                        override fun token() = token
                        override fun showDialog(activity: android.app.Activity, code: Int): Task<Int> = Tasks.forResult(0)
                    })
                })
        }

        fun integrityException(code: Int): StandardIntegrityException =
            StandardIntegrityException::class.java.getDeclaredConstructor(Int::class.java, Throwable::class.java)
                .apply { isAccessible = true }.newInstance(code, null)
    }
}

/** The account the Google sign-in screen returns. */
@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        var account: GoogleSignInAccount? = null

        @JvmStatic
        @Implementation
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
            account?.let { Tasks.forResult(it) }
                ?: Tasks.forException(com.google.android.gms.common.api.ApiException(com.google.android.gms.common.api.Status.RESULT_CANCELED))
    }
}

/** Play services signing the account out. */
@Implements(com.google.android.gms.auth.api.signin.GoogleSignInClient::class)
class ShadowGoogleSignInClient {
    @Implementation
    fun signOut(): Task<Void?> = Tasks.forResult(null)
}
