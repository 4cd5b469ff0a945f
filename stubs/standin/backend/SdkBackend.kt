/*
 * Stand-in for the SDK's backend (a game's server), written for this project; not the real
 * service. A plain HTTPS server on this machine (127.0.0.1, a free port), started in-process by
 * the example host and by the tests. The SDK reaches it through the URLs it builds,
 * https://<host><path> and https://<region>-<host><path>, with the host setting pointed at
 * "sdk.test:<port>" and the JVM options -Djdk.net.hosts.file (sdk.test and its regional names ->
 * 127.0.0.1) and -Djavax.net.ssl.trustStore (this server's certificate).
 * Each endpoint computes its answer from the request, in the formats the SDK parses:
 * {"ret":1,"content":{...}} on success, {"ret":0,"msg":...} when refused.
 */
package standin.backend

import app.core.CryptoUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Thrown by a route to answer {"ret":0,"msg":message}. */
class Refused(message: String) : Exception(message)

/** One request as the server saw it: the query and form parameters merged. */
class Call(val method: String, val host: String, val path: String, val params: Map<String, String>) {
    /** The region prefix of the host name ("sg" for sg-sdk.test), or "" for the plain host. */
    val region: String get() = host.substringBefore(':').let { if (it.contains('-')) it.substringBefore('-') else "" }

    fun param(name: String): String = params[name] ?: throw Refused("missing $name")

    /** Whether sign is the md5 of the other parameters' sorted "k=v" pairs plus the key of the app named by app_id. */
    fun signed(): Boolean {
        val key = SdkBackend.apps[params["app_id"]] ?: return false
        val text = params.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}" }
        return CryptoUtils.md5String(text + key) == params["sign"]
    }
}

object SdkBackend {
    const val HOST_NAME = "sdk.test"

    /** The apps this backend serves: app_id -> the app's signing key (the example host's Foocats_APP_ID / Foocats_APP_KEY). */
    val apps = ConcurrentHashMap(mapOf("foocats-demo" to "foocats-demo-app-key"))

    /** Every request received, oldest first. */
    val calls = CopyOnWriteArrayList<Call>()

    private val routes = ConcurrentHashMap<String, (Call) -> JsonElement>()
    private val failures = ConcurrentHashMap<String, Pair<Int, Int>>()
    private var server: HttpsServer? = null

    /** Answers [path] (exact, or every path under it when it ends with "/") with the content [answer] computes. */
    fun route(path: String, answer: (Call) -> JsonElement) {
        routes[path] = answer
    }

    /** The next [times] requests to [path] are refused with ret 0, answered with HTTP [status]. */
    fun failNext(path: String, times: Int = 1, status: Int = 200) {
        failures[path] = times to status
    }

    fun callsTo(path: String): List<Call> = calls.filter { it.path == path }

    /** Starts the server once and returns its port; the SDK's host setting is then "sdk.test:<port>". */
    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val password = System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit"
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore") ?: error("no key store")).use { keyStore.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "sdk-backend").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        installFlowRoutes()
        installUserRoutes()
        installSocialRoutes()
        installPayRoutes()
        s.start()
        server = s
        return s.address.port
    }

    /** The host setting that reaches this server. */
    fun hostSetting(): String = "$HOST_NAME:${start()}"

    private fun handle(exchange: HttpExchange) {
        val call = try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val params = parseForm(exchange.requestURI.rawQuery.orEmpty()) + parseForm(body)
            Call(exchange.requestMethod, exchange.requestHeaders.getFirst("Host").orEmpty(), exchange.requestURI.path, params)
        } catch (e: Throwable) {
            reply(exchange, 400, refusal("bad request"))
            return
        }
        calls.add(call)
        val answer = routes[call.path] ?: routes.entries.firstOrNull { it.key.endsWith("/") && call.path.startsWith(it.key) }?.value
        if (answer == null) {
            reply(exchange, 404, refusal("not found"))
            return
        }
        val (left, status) = failures[call.path] ?: (0 to 200)
        if (left > 0) {
            failures[call.path] = left - 1 to status
            reply(exchange, status, refusal("refused"))
            return
        }
        val json = try {
            val content = answer(call)
            buildJsonObject { put("ret", JsonPrimitive(1)); put("content", content) }
        } catch (e: Refused) {
            refusal(e.message.orEmpty())
        }
        reply(exchange, 200, json)
    }

    private fun refusal(message: String) = buildJsonObject { put("ret", JsonPrimitive(0)); put("msg", JsonPrimitive(message)) }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(s: String): Map<String, String> =
        s.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if (it.contains('=')) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}
