/*
 * Wraps Google Sign-In for one activity. The init block builds a client that asks for email,
 * profile and an ID token. The caller launches the intent from getSignInIntent and passes the
 * returned data to handleContractData, which reports the account or the ApiException to the
 * registered Events listener. Sign-out results go to the same listener. registerListener must be
 * called before results arrive, because while eventListener is null every result is dropped.
 */
package app.earn.money.online.bharat.cash.utils.auth.googlelogin

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

class GoogleSignInHelper private constructor(private val activity: AppCompatActivity) {
    interface Events {
        fun onLinkSuccessful(account: GoogleSignInAccount)
        fun onLinkFailure(e: ApiException)
        fun onSignOutComplete(isSuccess: Boolean)
    }

    companion object {
        /**
         * The constructor is private, so this factory is the only way to get an instance.
         */
        fun newInstance(activity: AppCompatActivity): GoogleSignInHelper {
            return GoogleSignInHelper(activity)
        }
    }

    private val mGoogleSignInClient: GoogleSignInClient

    private var eventListener: Events? = null

    init {
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity, googleSignInOptions)
    }

    fun isUserSignedIn(context: Context): Boolean {
        // Reads the cached last account for the given context rather than asking this helper's
        // client, so any earlier sign-in counts.
        return GoogleSignIn.getLastSignedInAccount(context) != null
    }

    fun getSignInIntent(): Intent {
        return mGoogleSignInClient.signInIntent
    }

    fun handleContractData(data: Intent?) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends the
            // result to onLinkFailure instead.
            val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
            eventListener?.onLinkSuccessful(account)
        } catch (e: ApiException) {
            eventListener?.onLinkFailure(e)
        }
    }

    fun signOut() {
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        mGoogleSignInClient.signOut()
            .addOnCompleteListener(activity) { task -> eventListener?.onSignOutComplete(task.isSuccessful) }
    }

    fun registerListener(events: Events) {
        this.eventListener = events
    }
}
