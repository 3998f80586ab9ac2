package id.landefen.free.net

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Login through the app's own client against an HTTPS listener for app-server.example on this
 * machine: the hosts file in test resources points the name here, and the JVM's trust store is
 * set to the listener's certificate while this class runs. The listener starts in
 * each test, after Robolectric has installed its TLS provider, so it serves TLS through that.
 */
@RunWith(RobolectricTestRunner::class)
class RakomApiLoginTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.start(InetAddress.getByName(host), 443)
    }

    @After
    fun stop() = server.shutdown()

    companion object {
        private val host = URI(ApiConfig.BASE_URL).host
        private lateinit var cert: HeldCertificate
        private val trustProperties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        private val saved = mutableMapOf<String, String?>()

        /** Trusts the listener's certificate for this class only; RakomApi reads it when it builds its client. */
        @BeforeClass
        @JvmStatic
        fun trust() {
            cert = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
            val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry(host, cert.certificate)
                trust.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            trustProperties.zip(listOf(trust.path, "changeit", "PKCS12")).forEach { (key, value) ->
                saved[key] = System.setProperty(key, value)
            }
        }

        @AfterClass
        @JvmStatic
        fun untrust() = saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    @Test
    fun loginSendsTheNormalisedEmailAndReturnsTheSession() = runBlocking {
        server.enqueue(MockResponse().setBody(JSONObject()
            .put("ok", "budi@landefen.test").put("name", "Budi").put("is_verified", true).put("location_text", "Bandung")
            .put("access_token", "acc").put("refresh_token", "ref").put("ws_token", "ws")
            .put("access_expires_at", "2030-01-01T00:00:00Z").put("needs_location", true).toString()))

        val result = rakomApiLogin(" Budi@Landefen.test ", "budi123")

        val expected = LoginResult("budi@landefen.test", "Budi", true, "Bandung", "acc", "ref", "ws", "2030-01-01T00:00:00Z", needsLocation = true)
        assertEquals(ApiResult.Success(expected), result)
        val sent = server.takeRequest()
        assertEquals("/api/login", sent.path)
        assertEquals("budi@landefen.test", JSONObject(sent.body.readUtf8()).getString("email"))
    }

    @Test
    fun rejectedLoginBecomesAnErrorWithTheServersMessage() = runBlocking<Unit> {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"Email atau password salah."}"""))

        val result = rakomApiLogin("budi@landefen.test", "salah")

        assertEquals(ApiResult.Error("Email atau password salah.", statusCode = 401), result)
        server.takeRequest()
    }
}
