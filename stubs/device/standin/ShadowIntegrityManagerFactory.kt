// Stand-in for the Play Store's integrity service on the device, at the library's entry point
// (IntegrityManagerFactory.createStandard), as a Robolectric shadow. With a token set it answers that
// token, or with an error code it fails as the service would; as the service does, it refuses a
// prepare request without a cloud project number (-16). With neither, the library's own code runs
// and finds no integrity service. For the start and the tests.
package standin

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(IntegrityManagerFactory::class)
class ShadowIntegrityManagerFactory {
    companion object {
        var token: String? = null
        var errorCode: Int? = null
        var prepareCalls = 0

        @JvmStatic
        @Implementation
        fun createStandard(context: Context): StandardIntegrityManager {
            if (token == null && errorCode == null) return reflector(Library::class.java).createStandard(context)
            return StandardIntegrityManager { request ->
                prepareCalls++
                // b() is the request's cloud project number.
                (errorCode ?: (-16).takeIf { request.b() <= 0L })?.let { Tasks.forException(integrityException(it)) } ?: Tasks.forResult(
                    StandardIntegrityManager.StandardIntegrityTokenProvider {
                        // The token request is ignored, so its request hash is not bound into the
                        // token as the Play Store's would be.
                        Tasks.forResult(object : StandardIntegrityManager.StandardIntegrityToken() {
                            override fun token() = token
                            // No dialog is shown and the task always completes with 0, while the
                            // Play Store's shows a remediation dialog and answers with the user's
                            // choice.
                            override fun showDialog(activity: Activity, code: Int): Task<Int> = Tasks.forResult(0)
                        })
                    })
            }
        }

        private fun integrityException(code: Int): StandardIntegrityException =
            StandardIntegrityException::class.java.getDeclaredConstructor(Int::class.java, Throwable::class.java)
                .apply { isAccessible = true }.newInstance(code, null)
    }

    @ForType(IntegrityManagerFactory::class)
    interface Library {
        @Static
        @Direct
        fun createStandard(context: Context): StandardIntegrityManager
    }
}
