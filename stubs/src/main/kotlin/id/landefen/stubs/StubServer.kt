// Stand-in for the app's server (app-server.example): HTTPS on this machine with a certificate it makes
// once, the REST routes written from the app's client calls, and the radio's control channel (/ws, the
// direct socket and UDP). Everything is kept in memory.
package id.landefen.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

/** Thrown by a route to answer `{"error": message, ...extra}` with [status]. */
class Fail(val status: Int, message: String, val extra: JSONObject) : Exception(message)

fun fail(status: Int, message: String, vararg extra: Pair<String, Any?>): Nothing = throw Fail(status, message, obj(*extra))

/** A JSON object of the non-null pairs; lists and maps become JSON arrays and objects. */
fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, JSONObject.wrap(v)) } }

fun reply(status: Int, body: Any): MockResponse = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

fun ok(vararg pairs: Pair<String, Any?>) = reply(200, obj(*pairs))

fun image(mime: String, bytes: ByteArray): MockResponse =
    MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))

/** One request as a route sees it: [params] are the `{}` parts of its path. */
class Req(val raw: RecordedRequest, val params: List<String>, val store: Store) {
    val body: JSONObject by lazy { runCatching { JSONObject(raw.body.readUtf8()) }.getOrDefault(JSONObject()) }

    fun str(key: String) = body.optString(key).trim()
    /** A multipart body's parts by name: their content type and bytes. */
    fun parts(): Map<String, Pair<String?, ByteArray>> {
        val boundary = raw.getHeader("Content-Type")?.substringAfter("boundary=", "")?.ifEmpty { null } ?: fail(400, "Unggahan tidak valid.")
        val parts = mutableMapOf<String, Pair<String?, ByteArray>>()
        MultipartReader(raw.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]?.let { Regex("name=\"([^\"]*)\"").find(it)?.groupValues?.get(1) } ?: continue
                parts[name] = part.headers["Content-Type"] to part.body.readByteArray()
            }
        }
        return parts
    }

    fun query(name: String) = raw.requestUrl?.queryParameter(name).orEmpty().trim()

    val session: Session? by lazy {
        raw.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let(store::byAccess)
    }

    /** The signed-in account; an unknown or stale token answers 401, so the client refreshes. */
    val user: Account
        get() = session?.let { store.account(it.userId) }
            ?: fail(401, "Sesi habis, silakan masuk ulang.", "code" to "TOKEN_INVALID")
}

class Router {
    private class Route(val method: String, val path: Regex, val handle: (Req) -> MockResponse)
    private val routes = mutableListOf<Route>()

    fun get(path: String, handle: (Req) -> MockResponse) = add("GET", path, handle)
    fun post(path: String, handle: (Req) -> MockResponse) = add("POST", path, handle)
    fun put(path: String, handle: (Req) -> MockResponse) = add("PUT", path, handle)
    fun delete(path: String, handle: (Req) -> MockResponse) = add("DELETE", path, handle)
    fun patch(path: String, handle: (Req) -> MockResponse) = add("PATCH", path, handle)

    private fun add(method: String, path: String, handle: (Req) -> MockResponse) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), handle)
    }

    /** Runs the matching route under the store's lock, so requests on other connections wait their turn. */
    fun dispatch(raw: RecordedRequest, store: Store): MockResponse {
        val path = raw.requestUrl?.encodedPath.orEmpty()
        for (route in routes) {
            if (route.method != raw.method) continue
            val match = route.path.matchEntire(path) ?: continue
            return try {
                synchronized(store) { route.handle(Req(raw, match.groupValues.drop(1), store)) }
            } catch (f: Fail) {
                reply(f.status, f.extra.put("error", f.message))
            } catch (e: Exception) {
                log("${raw.method} $path failed: $e")
                reply(500, obj("error" to "Terjadi kesalahan pada server."))
            }
        }
        return reply(404, obj("error" to "Tidak ditemukan."))
    }
}

/**
 * The stand-in server. [start] listens on [ADDRESS] (127.0.0.1 unless `-Dstub.address` names another) and writes the trust material to [trustDir]: the
 * certificate as PEM, a PKCS12 trust store and a hosts file naming app-server.example (see [jvmFlags]).
 * The radio's direct socket and UDP relay listen on ports of their own: /api/servers and the `auth` reply
 * name them.
 */
class StubServer(val trustDir: File, val store: Store = Store.fromResource()) {
    private val server = MockWebServer()
    private val router = Router().apply { authRoutes(); profileRoutes(); publicRoutes(); radioRoutes(); socialRoutes(); adminRoutes() }
    private val certificate = certificate(trustDir)
    private var directSocket: DirectSocketServer? = null
    val radio get() = store.radio

    /** Gives the listener of each connection upgraded at /ws; without one /ws answers 404. */
    var onWebSocket: ((RecordedRequest) -> WebSocketListener)? = { radio.wsListener() }

    val port get() = server.port
    val pemFile get() = File(trustDir, "app-server.pem")
    val trustStoreFile get() = File(trustDir, "truststore.p12")
    val hostsFile get() = File(trustDir, "hosts")

    fun start(port: Int = 443): StubServer {
        writeTrust()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so a long run holds none.
                while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
                if (request.requestUrl?.encodedPath == "/ws") {
                    val listener = onWebSocket?.invoke(request) ?: return reply(404, obj("error" to "Tidak ditemukan."))
                    return MockResponse().withWebSocketUpgrade(listener)
                }
                return router.dispatch(request, store)
            }
        }
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(handshake.sslSocketFactory(), false)
        server.start(ADDRESS, port)
        radio.udp = UdpRelay(radio).also { it.start() }
        directSocket = DirectSocketServer(radio, handshake.sslContext()).also { it.start() }
        store.servers += obj("t" to "TS", "o" to 1, "r" to 1, "h" to HOST, "p" to directSocket!!.port)
        return this
    }

    fun shutdown() {
        server.shutdown()
        directSocket?.stop()
        radio.udp?.stop()
    }

    /** The JVM settings that point a client's host name at this server and make it trust the certificate. */
    fun jvmFlags() = "-Djdk.net.hosts.file=${hostsFile.absolutePath} " +
        "-Djavax.net.ssl.trustStore=${trustStoreFile.absolutePath} -Djavax.net.ssl.trustStorePassword=$TRUST_PASSWORD"

    private fun writeTrust() {
        trustDir.mkdirs()
        File(trustDir, KEY_FILE).writeText(certificate.certificatePem() + certificate.privateKeyPkcs8Pem())
        pemFile.writeText(certificate.certificatePem())
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(HOST, certificate.certificate)
        }
        trustStoreFile.outputStream().use { keyStore.store(it, TRUST_PASSWORD.toCharArray()) }
        hostsFile.writeText("${ADDRESS.hostAddress} $HOST\n127.0.0.1 localhost\n")
    }

    companion object {
        const val HOST = "app-server.example"
        /** The loopback address the server listens on; runs side by side on one machine each take their own. */
        val ADDRESS: InetAddress = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"))
        const val TRUST_PASSWORD = "changeit"
        private const val KEY_FILE = "app-server-key.pem"
        private var held: HeldCertificate? = null

        /**
         * One certificate for every server in this JVM, which reads its trust store once: the one [dir] holds
         * from an earlier run while it has a month left, else a new one.
         */
        @Synchronized
        fun certificate(dir: File): HeldCertificate = held ?: (
            runCatching { HeldCertificate.decode(File(dir, KEY_FILE).readText()) }.getOrNull()
                ?.takeIf { it.certificate.notAfter.time > System.currentTimeMillis() + 30 * 86_400_000L }
                ?: HeldCertificate.Builder().commonName(HOST).addSubjectAlternativeName(HOST).duration(365, TimeUnit.DAYS).build()
            ).also { held = it }

        /** Arguments: the port (443 by default, the one the app's URLs use) and the trust directory. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.getOrNull(1) ?: System.getProperty("stubs.dir") ?: "stub-tls").absoluteFile
            val stub = StubServer(dir).start(args.getOrNull(0)?.toInt() ?: 443)
            log("listening on https://$HOST:${stub.port} (${ADDRESS.hostAddress}); direct socket ${stub.store.servers.last()}, UDP ${stub.radio.udp?.port}")
            log("certificate ${stub.pemFile}, trust store ${stub.trustStoreFile} (password $TRUST_PASSWORD), hosts ${stub.hostsFile}")
            log("app JVM flags: ${stub.jvmFlags()}")
            Thread.currentThread().join()
        }
    }
}
