// Stand-in for the device's answer to a Firebase Cloud Messaging token request (Google Play services
// and FCM's server), at the library's entry point (FirebaseMessaging.getToken), as a Robolectric
// shadow. With a token set it answers that registration token; without one the library's own code
// runs and fails as it does without Play services. For the start and the tests.
package standin

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @RealObject
    private lateinit var messaging: FirebaseMessaging

    /**
     * With token set, the task is already complete on return, while the library's completes later
     * on a background thread.
     */
    @Implementation
    fun getToken(): Task<String> = token?.let { Tasks.forResult(it) } ?: reflector(Library::class.java, messaging).getToken()

    companion object {
        var token: String? = null
    }

    @ForType(FirebaseMessaging::class)
    interface Library {
        @Direct
        fun getToken(): Task<String>
    }
}
