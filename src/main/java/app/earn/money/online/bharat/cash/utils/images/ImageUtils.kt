/*
 * Image helpers: a blocking Glide download that returns the file on disk, plus conversions between
 * Bitmap, compressed bytes and an input stream. The conversions hold no state, and each call
 * builds its own buffer.
 */
package app.earn.money.online.bharat.cash.utils.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

object ImageUtils {

    /**
     * Blocks the calling thread until Glide finishes, so it must run off the main thread. Any
     * failure returns null instead of throwing. DATA caching stores the downloaded source bytes on
     * disk.
     */
    fun loadImageAsFile(context: Context, url: String): File? {
        var file: File? = null
        try {
            file = Glide.with(context)
                .asFile()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .load(url)
                .submit()
                .get()
        } catch (e: Exception) {
        }

        return file
    }

    /**
     * A null bitmap writes nothing, so the caller gets an empty stream.
     */
    fun bitmapToInputStream(bitmap: Bitmap?, compressFormat: Bitmap.CompressFormat): InputStream {
        val baos = ByteArrayOutputStream()
        bitmap?.compress(compressFormat, 100, baos)
        return ByteArrayInputStream(baos.toByteArray())
    }

    fun Bitmap.toByteArray(): ByteArray {
        val baos = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    fun ByteArray.toBitmap(): Bitmap {
        return BitmapFactory.decodeByteArray(this, 0, size)
    }

}
