/*
 * Creates and resolves Firebase Dynamic Links and reports results through DynamicLinkCallback
 * instead of return values, because both Firebase calls finish asynchronously.
 */
package app.earn.money.online.bharat.cash.utils.dynamiclink

import android.content.Intent
import android.net.Uri
import app.earn.money.online.bharat.cash.callback.DynamicLinkCallback
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

object FirebaseDynamicLinkHelper {

    fun createNewDynamicLink(
        url: String,
        dynamicLinkBaseUrl: String,
        dynamicLinkCallback: DynamicLinkCallback
    ) {
        // Wraps url under the dynamicLinkBaseUrl prefix with Android parameters for this package,
        // then requests a short link; its string goes to onSuccess and any exception to onFailed.
        Firebase.dynamicLinks.dynamicLink {
            link = Uri.parse(url)
            domainUriPrefix = dynamicLinkBaseUrl
            androidParameters("app.earn.money.online.bharat.cash") {}
            buildShortDynamicLink().addOnSuccessListener {
                dynamicLinkCallback.onSuccess(it.shortLink.toString())
            }.addOnFailureListener { exception -> dynamicLinkCallback.onFailed(exception) }
        }
    }

    fun resolveDynamicLink(intent: Intent, dynamicLinkCallback: DynamicLinkCallback) {
        Firebase.dynamicLinks.getDynamicLink(intent)
            .addOnSuccessListener {
                // getDynamicLink can succeed with null data when the intent carried no dynamic
                // link, so a missing link is reported as a failure.
                val deepLink: Uri = it?.link ?: run {
                    dynamicLinkCallback.onFailed()
                    return@addOnSuccessListener
                }
                dynamicLinkCallback.onSuccess(deepLink.toString())
            }
            .addOnFailureListener {
                // Unlike link creation, this failure is reported without the exception.
                dynamicLinkCallback.onFailed()
            }
    }
}
