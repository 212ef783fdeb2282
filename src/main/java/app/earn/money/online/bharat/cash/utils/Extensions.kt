/*
 * Stand-alone helpers for hashing and encoding text and for showing a toast or a share chooser
 * from a Context; they keep no state.
 */
package app.earn.money.online.bharat.cash.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast

import java.net.URLDecoder
import java.security.MessageDigest

fun String.toMd5(): String {
  return try {
    val digest = MessageDigest.getInstance("MD5")
    digest.update(this.toByteArray())
    val messageDigest = digest.digest()
    val hexString = StringBuilder()
    for (i in messageDigest.indices) {
      // Masking with 0xFF reads the byte as unsigned, so -1 gives "ff" rather than "ffffffff"; the
      // padding below turns 0x0a into "0a", making 32 hex digits for the 16 digest bytes.
      var h = Integer.toHexString(0xFF and messageDigest[i].toInt())
      while (h.length < 2) h = "0$h"
      hexString.append(h)
    }
    hexString.toString()
  } catch (e: Throwable) {
    // Any failure yields the empty string rather than an exception.
    e.printStackTrace()
    ""
  }
}

/**
 * URL-decodes the text as UTF-8.
 */
fun String.decodeText(): String {
  return URLDecoder.decode(this, "UTF-8")
}

fun ByteArray.toHexString(): String {
  return joinToString(separator = "") { byte -> "%02x".format(byte) }
}

fun Context?.toast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Unit? {
  return this?.let { Toast.makeText(it, text, duration).show() }
}

fun Context.share(text: String?, subject: String = "") {
  val sharingIntent = Intent(Intent.ACTION_SEND)
  sharingIntent.type = "text/plain"
  sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
  sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
  try {
    startActivity(Intent.createChooser(sharingIntent, subject))
  } catch (e: Throwable) {
    e.printStackTrace()
  }
}
