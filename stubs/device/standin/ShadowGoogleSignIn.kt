// Stand-in for Google Play services' sign-in on the device, at the library's entry points, as
// Robolectric shadows: the account the sign-in screen returns (none: the user cancelled), and
// signing that account out. For the start and the tests.
package standin

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        var account: GoogleSignInAccount? = null

        /**
         * The intent is ignored, unlike the library, which reads the result from it; with no
         * account this always fails as cancelled.
         */
        @JvmStatic
        @Implementation
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
            account?.let { Tasks.forResult(it) } ?: Tasks.forException(ApiException(Status.RESULT_CANCELED))
    }
}

@Implements(GoogleSignInClient::class)
class ShadowGoogleSignInClient {
    @Implementation
    fun signOut(): Task<Void?> = Tasks.forResult(null)
}
