/*
 * Provides string helpers for request handling. encryptBody derives an AES key from an id and
 * returns the AES output as single-line URL-safe Base64. toFormData writes a string to a file in
 * the app's files directory on the IO dispatcher and wraps it as a multipart part named "file".
 * The remaining functions produce lowercase hex digests and hex dumps.
 */
package app.earn.money.online.bharat.cash.utils.encryption

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object EncryptionUtils {

    fun encryptBody(id: String, body: String): String? {
        val textToEncrypt = body.toByteArray()

        // With a null result, callers can tell the key could not be derived.
        val key = generateUserKey(id).takeIf { it.isNotEmpty() } ?: return null
        val aesKey = AES.generateAESKey(key)

        // Encrypt the message
        val encryptedText = AES.encrypt(aesKey, textToEncrypt)
        val encodedEncryptedText = AES.encodeEncryptedText(encryptedText)
        // Strips the line breaks that Base64 encoding inserts, giving one unbroken token.
        return encodedEncryptedText.replace("\n", "")
    }

    suspend fun String.toFormData(context: Context, filename: String): MultipartBody.Part {
        // Must be called from a coroutine, because the file write switches to Dispatchers.IO.
        val file = writeBasketData(context, this, filename)
        return MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        )
    }

    fun String.sha256(): String {
        val bytes = this.toByteArray()
        val md = MessageDigest.getInstance("SHA-256") // Use SHA-256 for the hash algorithm
        val digest = md.digest(bytes)
        val number = BigInteger(1, digest) // Convert byte array into a non-negative BigInteger
        // BigInteger drops leading zero bytes, so a digest starting with 0x0f yields only 63 hex
        // characters before padding.
        var hashText = number.toString(16) // Convert BigInteger to hexadecimal

        // Ensure the string is 64 characters long by padding with leading zeros if needed
        while (hashText.length < 64) {
            hashText = "0$hashText"
        }
        return hashText
    }

    fun ByteArray.toHexString(): String {
        // Each byte becomes exactly two characters; for a Byte, the format prints a negative value
        // unsigned, so -1 becomes "ff".
        return this.joinToString("") { "%02x".format(it) }
    }

    private fun generateUserKey(userId: String): String {
        // Double hashing gives a 32-character hex string, which is 32 key bytes and therefore
        // AES-256.
        return userId.toMd5().toMd5()
    }

    fun String.toMd5(): String {
        val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
        val sb = StringBuilder()
        for (b in bytes) {
            // The mask stops sign extension, so byte -1 becomes 255 ("ff"), and byte 5 becomes
            // "5", padded below to "05".
            var hex = Integer.toHexString(0xFF and b.toInt())
            while (hex.length < 2) {
                hex = "0$hex"
            }
            sb.append(hex)
        }
        return sb.toString()
    }

    private suspend fun writeBasketData(context: Context, data: String, filename: String): File =
        withContext(Dispatchers.IO) {
            File(context.filesDir, filename).apply {
                // If the file already exists, it stays in place and writeText replaces its
                // contents.
                createNewFile()
                writeText(data)
            }
        }

    private suspend fun deleteFile(context: Context, filename: String) {
        withContext<Unit>(Dispatchers.IO) {
            // The boolean returned by delete is ignored, so a missing file passes silently.
            File(context.filesDir, filename).delete()
        }
    }
}
