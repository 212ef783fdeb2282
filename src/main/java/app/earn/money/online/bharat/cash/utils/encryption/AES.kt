/*
 * Encrypts and decrypts byte arrays with AES in CFB mode. The key is built from the raw bytes of a
 * string. encrypt returns a fresh random 16-byte IV followed by the ciphertext, and decrypt
 * expects exactly that layout. The two Base64 helpers turn the combined bytes into URL-safe text
 * and back. main runs one full round trip (key, encrypt, encode, decode, decrypt) and prints each
 * step.
 */
package app.earn.money.online.bharat.cash.utils.encryption

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES {

    // Function to generate a secret key from a string
    fun generateAESKey(key: String): SecretKey {
        // String bytes are used as the key directly, so their count sets the AES size; a
        // 32-character hex digest gives 32 bytes and AES-256, and lengths other than 16, 24 or 32
        // fail when the cipher is initialised.
        return SecretKeySpec(key.toByteArray(), "AES")
    }

    // Function to encrypt a message using AES in CFB mode
    fun encrypt(key: SecretKey, textToEncrypt: ByteArray): ByteArray {
        // Generate a random IV (initialization vector)
        val random = SecureRandom()
        // A new IV on every call makes equal plaintexts encrypt to different bytes; decrypt reads
        // it back from the first 16 bytes.
        val iv = ByteArray(16)
        random.nextBytes(iv)

        // Create a 128-bit IV parameter spec
        val ivParameterSpec = IvParameterSpec(iv)

        // Initialize the cipher instance in AES/CFB/NoPadding mode
        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        // CFB works like a stream, so NoPadding is accepted and the ciphertext is as long as the
        // input.
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec)

        // Perform the encryption
        val encryptedBytes = cipher.doFinal(textToEncrypt)

        // Concatenate the IV and the encrypted text
        val combinedBytes = ByteArray(iv.size + encryptedBytes.size)
        System.arraycopy(iv, 0, combinedBytes, 0, iv.size)
        // Layout is IV then ciphertext, so a 10-byte message becomes 26 bytes.
        System.arraycopy(encryptedBytes, 0, combinedBytes, iv.size, encryptedBytes.size)

        return combinedBytes
    }

    // Function to decrypt a message using AES in CFB mode
    fun decrypt(key: SecretKey, textToDecrypt: ByteArray): ByteArray {
        val iv = ByteArray(16)
        // Input shorter than 16 bytes gives a negative size here and throws.
        val encryptedText = ByteArray(textToDecrypt.size - iv.size)
        System.arraycopy(textToDecrypt, 0, iv, 0, iv.size)
        System.arraycopy(textToDecrypt, iv.size, encryptedText, 0, encryptedText.size)

        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        val ivParameterSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec)
        return cipher.doFinal(encryptedText)
    }

    fun encodeEncryptedText(encryptedText: ByteArray): String {
        // URL_SAFE alone still wraps lines with newlines, which callers strip when they need a
        // single line.
        return Base64.encode(encryptedText, Base64.URL_SAFE).decodeToString()
    }

    fun decodeDecryptedText(encodedEncryptedText: String): ByteArray? {
        return Base64.decode(encodedEncryptedText, Base64.URL_SAFE)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Convert the text to a byte array
        val textToEncrypt = "BuildConfig.APPLICATION_ID".toByteArray()

        // Returns early if the derived key is empty.
        val key = with(EncryptionUtils) { "BuildConfig.APPLICATION_ID".toMd5() }.takeIf { it.isNotEmpty() } ?: return
        val aesKey = AES.generateAESKey(key)

        // Encrypt the message
        val encryptedText = AES.encrypt(aesKey, textToEncrypt)
        val encodedEncryptedText = AES.encodeEncryptedText(encryptedText)
        val decodeDecryptedText = AES.decodeDecryptedText(encodedEncryptedText)

        println("TESTING encryptedText: $encryptedText")
        println("TESTING encodedEncryptedText: $encodedEncryptedText")
        println("TESTING decodeDecryptedText: $decodeDecryptedText")

        // decrypt must not receive a null array.
        if (decodeDecryptedText == null) return

        // Decrypt the message
        val decryptedText = AES.decrypt(aesKey, decodeDecryptedText)
        println("TESTING decryptedText: $decryptedText")
        // Decodes the bytes as UTF-8 and should match the original text.
        val decryptedMessage = decryptedText.decodeToString()

        println("TESTING encryptedText: $encryptedText")
        println("TESTING decryptedMessage: $decryptedMessage")
    }
}
