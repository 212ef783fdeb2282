// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
// holding AES keys in memory (a KeyStore and an AES KeyGenerator taking KeyGenParameterSpec), enough
// for androidx.security's MasterKey and EncryptedSharedPreferences. For the start and the tests.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // Each Robolectric sandbox loads its own copy of this class and of KeyGenParameterSpec, so
        // the running sandbox's provider replaces any earlier one.
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "In-memory stand-in for the Android key store") {
            init {
                putService(Service(this, "KeyStore", NAME, Spi::class.java.name) { Spi() })
                putService(Service(this, "KeyGenerator", "AES", Generator::class.java.name) { Generator() })
            }
        })
    }

    private class Service(provider: Provider, type: String, algorithm: String, className: String, val create: () -> Any) :
        Provider.Service(provider, type, algorithm, className, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised" }
            val size = if (spec.keySize > 0) spec.keySize else 256
            // The key is a plain SecretKeySpec whose bytes anyone holding it can read, and the
            // spec's purposes, block modes and paddings go unchecked. Keys from the device's
            // keystore keep their material inside it and allow only what the spec authorised.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
