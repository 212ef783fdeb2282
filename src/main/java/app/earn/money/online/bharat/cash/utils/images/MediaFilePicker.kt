/*
 * Wraps the system photo picker as a lifecycle observer. onCreate registers the launcher, and the
 * listener receives the chosen URIs whenever a pick completes. selectMediaFiles opens the picker
 * with a media filter built from MIME types. It must only run after onCreate, because before that
 * the lateinit launcher is not set and access throws.
 */
package app.earn.money.online.bharat.cash.utils.images

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class MediaFilePicker(
    private val registry: ActivityResultRegistry,
    private val maxFileCount: Int = 3
) : DefaultLifecycleObserver {

    private lateinit var activityResultLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    private var listener: ((List<Uri>) -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        // A fixed key lets the registry deliver the result again after the owner is recreated. The
        // contract caps the selection at maxFileCount, and a cancelled pick arrives as an empty
        // list.
        activityResultLauncher = registry.register(
            "pubscale-offerwall-image-picker",
            owner,
            ActivityResultContracts.PickMultipleVisualMedia(maxFileCount),
        ) { uriList ->
            listener?.invoke(uriList)
        }
    }

    fun setOnMediaPickedListener(listener: (List<Uri>) -> Unit) {
        this.listener = listener
    }

    fun selectMediaFiles(acceptTypes: Array<String>) {
        // Only the exact wildcard strings are matched, so an array of just "image/png", or an
        // empty array, falls through to ImageAndVideo.
        val mediaType = when {
            acceptTypes.contains("video/*") && acceptTypes.contains("image/*") ->
                ActivityResultContracts.PickVisualMedia.ImageAndVideo

            acceptTypes.contains("video/*") -> ActivityResultContracts.PickVisualMedia.VideoOnly
            acceptTypes.contains("image/*") -> ActivityResultContracts.PickVisualMedia.ImageOnly
            else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
        val pickVisualMediaRequest = PickVisualMediaRequest(mediaType)
        activityResultLauncher.launch(pickVisualMediaRequest)
    }

}
