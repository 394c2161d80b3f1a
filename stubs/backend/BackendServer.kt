/*
 * Stand-in for the app's backend (BASE_URL: GET /user/info and /server/list) and its remote
 * config database (FIREBASE_URL: GET /parameters/campaigns/{campaign}.json), which can't be had
 * here: an HTTP server on a loopback port. Calls are accepted only when app_hash is the SHA-1 of
 * device_token + the app's salt and the bearer is that token. Accounts are made on a device's
 * first request; the servers and the campaigns' configs come from stubs/data. Its VPN gateways
 * are this machine (localhost).
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant

class BackendServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val accounts = LinkedHashMap<String, JsonObject>()
    private val servers = data("servers.json")
    private val campaigns = data("campaigns.json").asJsonObject

    val port get() = server.address.port
    val url get() = "http://localhost:$port"

    init {
        server.createContext("/user/info") { reply(it, authorized(it)?.let { token -> success(account(token)) }) }
        server.createContext("/server/list") { reply(it, authorized(it)?.let { success(servers) }) }
        server.createContext("/parameters/campaigns/") {
            val campaign = it.requestURI.path.removePrefix("/parameters/campaigns/").removeSuffix(".json")
            reply(it, campaigns.get(campaign) ?: JsonNull.INSTANCE)
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The device token of a call whose hash and bearer match it, or null. */
    private fun authorized(exchange: HttpExchange): String? {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val token = query["device_token"] ?: return null
        val hash = MessageDigest.getInstance("SHA-1").digest((token + SALT).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return token.takeIf {
            query["app_hash"] == hash && exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
        }
    }

    private fun account(token: String) = synchronized(accounts) {
        accounts.getOrPut(token) {
            JsonObject().apply {
                addProperty("id", accounts.size + 1)
                addProperty("device_token", token)
                addProperty("login", "user${accounts.size + 1}")
                addProperty("password", (1..16).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString(""))
                addProperty("created_at", Instant.now().toString())
                addProperty("group", "free")
            }
        }
    }

    private fun success(value: JsonElement) = JsonObject().apply {
        addProperty("success", true)
        add("value", value)
        addProperty("message", "")
        addProperty("errors", "")
    }

    /** Answers the body, or 401 with an error body when there is none. */
    private fun reply(exchange: HttpExchange, body: JsonElement?) {
        val json = body ?: JsonObject().apply {
            addProperty("success", false)
            addProperty("message", "Unauthorized")
            addProperty("errors", "device_token, app_hash or bearer does not match")
        }
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 401 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun data(name: String) =
        JsonParser.parseString(javaClass.getResource("/stubs/$name")!!.readText())

    companion object {
        /** The salt that the app hashes with. */
        const val SALT = "YOUR_API_SALT"
        private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        private val random = SecureRandom()
    }
}
