// Stand-in for the app's API server (network/service/*), which can't be had: a small HTTP server
// on 127.0.0.1 doing the work of its five endpoints from the requests and what it holds. For the
// start and the tests; the app reaches it through the system property api.base.url.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class ApiServer {
    data class Install(val gaid: String, val referrer: String, val installTime: Long)

    /** Profile id per device (its android id and package). */
    val profiles = ConcurrentHashMap<String, String>()
    /** The tracking data each profile init carried, by profile id. */
    val trackingData = ConcurrentHashMap<String, JsonObject>()
    /** Attributed installs by profile id. */
    val installs = ConcurrentHashMap<String, Install>()
    /** The guard list it serves, and the app count it expects. */
    val guardPackages = CopyOnWriteArrayList<String>()
    @Volatile var appCount = 0
    /** Integrity tokens of blocked devices; each verdict given, by token. */
    val blockedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val verdicts = ConcurrentHashMap<String, Int>()
    val integrityLog = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/v2/basket/profile/init") { respond(it) { initProfile(it) } }
        server.createContext("/v2/attribution/install") { respond(it) { trackInstall(it) } }
        server.createContext("/v1/basket/guard/list") { respond(it) { guardList() } }
        server.createContext("/v1/bouncer/integrity/get") { respond(it) { verdict(it) } }
        server.createContext("/v1/bouncer/integrity/log") { respond(it) { integrityLog.add(token(it)); 200 to "{}" } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange, handle: (HttpExchange) -> Pair<Int, String>) {
        val (code, body) = try {
            handle(exchange)
        } catch (e: Exception) {
            400 to error(e.message ?: e.toString())
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }.toString()

    /** Decrypts the uploaded tracking data with the key the app derives from the x-sid id. */
    private fun initProfile(exchange: HttpExchange): Pair<Int, String> {
        val sid = exchange.requestHeaders.getFirst("x-sid") ?: return 400 to error("Missing x-sid")
        val file = multipartFile(exchange) ?: return 400 to error("Missing file part")
        val data = Base64.getUrlDecoder().decode(file.trim())
        val tracking = (0..9).firstNotNullOfOrNull { digit ->
            runCatching {
                val key = md5("#${sid}_$digit#").toByteArray()
                val cipher = Cipher.getInstance("AES/CFB/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(data, 0, 16))
                JsonParser.parseString(String(cipher.doFinal(data, 16, data.size - 16))).asJsonObject
                    .takeIf { it.has("android_id") && it.has("package_id") }
            }.getOrNull()
        } ?: return 400 to error("Tracking data can't be decrypted")
        val device = tracking["android_id"].asString + "/" + tracking["package_id"].asString
        val profileId = profiles.getOrPut(device) { UUID.randomUUID().toString() }
        trackingData[profileId] = tracking
        return 200 to JsonObject().apply { addProperty("profile_id", profileId) }.toString()
    }

    private fun trackInstall(exchange: HttpExchange): Pair<Int, String> {
        val profileId = exchange.requestHeaders.getFirst("x-profile")
        if (profileId == null || profileId !in profiles.values) return 401 to error("Unknown profile")
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val gaid = body["gaid"]?.asString.orEmpty()
        val referrer = body["ref_url"]?.asString.orEmpty()
        if (gaid.isBlank() || referrer.isBlank()) return 400 to error("gaid and ref_url are required")
        installs[profileId] = Install(gaid, referrer, body["c_install_time"]?.asLong ?: 0L)
        return 200 to "{}"
    }

    /** The guard list as the app checks it: p is URL-safe Base64 of its JSON, c the salted SHA-256. */
    private fun guardList(): Pair<Int, String> {
        val packages = guardPackages.toList()
        val model = JsonObject().apply {
            add("packages", Gson().toJsonTree(packages))
            addProperty("app_count", appCount)
        }
        val checksumInput = packages.joinToString("") { "$it," } + "$appCount," + "CHECKSUM_SALT_PLACEHOLDER"
        val checksum = MessageDigest.getInstance("SHA-256").digest(checksumInput.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return 200 to JsonObject().apply {
            addProperty("p", Base64.getUrlEncoder().encodeToString(model.toString().toByteArray()))
            addProperty("c", checksum)
            addProperty("ex", (System.currentTimeMillis() / 1000 + 86_400).toString())
        }.toString()
    }

    private fun verdict(exchange: HttpExchange): Pair<Int, String> {
        val token = token(exchange)
        if (token.isBlank()) return 400 to error("Missing integrity token")
        val code = if (token in blockedTokens) 423 else 200
        verdicts[token] = code
        return code to if (code == 423) error("This device is blocked") else "{}"
    }

    private fun token(exchange: HttpExchange): String =
        JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["token"]?.asString.orEmpty()

    private fun multipartFile(exchange: HttpExchange): String? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: return null
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").firstOrNull { it.contains("name=\"file\"") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
