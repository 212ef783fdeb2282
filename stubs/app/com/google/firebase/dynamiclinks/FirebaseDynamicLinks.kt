// Stand-in for Firebase Dynamic Links (not served; the link service can't be had): only the
// members the app calls. A link is built from the given link, domain prefix and Android package as
// a long dynamic link (<prefix>?link=<link>&apn=<package>); getDynamicLink reads the `link`
// parameter of such a link in the intent's data and reports no link otherwise.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PendingDynamicLinkData(val link: Uri?)

class ShortDynamicLink(val shortLink: Uri)

class DynamicLink(val uri: Uri) {
    class AndroidParameters(val packageName: String) {
        class Builder(val packageName: String) {
            fun build() = AndroidParameters(packageName)
        }
    }

    class Builder {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        private var androidParameters: AndroidParameters? = null

        fun setAndroidParameters(parameters: AndroidParameters): Builder = apply { androidParameters = parameters }

        fun buildDynamicLink(): DynamicLink {
            val link = requireNotNull(link) { "A link is required" }
            val prefix = requireNotNull(domainUriPrefix) { "A domain URI prefix is required" }
            val builder = Uri.parse(prefix).buildUpon().appendQueryParameter("link", link.toString())
            androidParameters?.let { builder.appendQueryParameter("apn", it.packageName) }
            return DynamicLink(builder.build())
        }

        /**
         * The short link is the long link itself, made at once; the library asks the Dynamic Links
         * service to shorten it.
         */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> = try {
            Tasks.forResult(ShortDynamicLink(buildDynamicLink().uri))
        } catch (e: IllegalArgumentException) {
            Tasks.forException(e)
        }
    }
}

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink() = DynamicLink.Builder()

    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> {
        val link = intent.data?.takeIf { it.isHierarchical }?.getQueryParameter("link")
        return Tasks.forResult(link?.let { PendingDynamicLinkData(Uri.parse(it)) })
    }

    companion object {
        @JvmStatic
        val instance = FirebaseDynamicLinks()
    }
}
