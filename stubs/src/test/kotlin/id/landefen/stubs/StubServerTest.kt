package id.landefen.stubs

import java.nio.file.Files
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.decodeCertificatePem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

class StubServerTest {
    private lateinit var stub: StubServer
    private lateinit var client: OkHttpClient

    @Before
    fun start() {
        stub = StubServer(Files.createTempDirectory("stub-tls").toFile()).start(0)
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(stub.pemFile.readText().decodeCertificatePem()).build()
        client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .dns(object : Dns { override fun lookup(hostname: String) = listOf(StubServer.ADDRESS) }).build()
    }

    @After
    fun stop() {
        stub.shutdown()
        stub.trustDir.deleteRecursively()
    }

    private fun post(path: String, body: String, token: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url("https://${StubServer.HOST}:${stub.port}$path")
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return client.newCall(request).execute().use { it.code to JSONObject(it.body!!.string()) }
    }

    @Test
    fun numberCodeWaitsForApprovalThenSignsInTheApprover() {
        val access = post("/api/login", """{"email":"budi@landefen.test","password":"budi123"}""").second.getString("access_token")
        val code = post("/api/auth/device-code/create", """{"android_id":"tv1","device_label":"TV","client_kind":"poc"}""").second
        val poll = """{"device_token":"${code.getString("device_token")}"}"""
        assertEquals(202, post("/api/auth/device-code/poll", poll).first)
        val preview = post("/api/auth/device-code/inspect", """{"code":"${code.getString("code")}"}""", access).second
        post("/api/auth/device-code/approve", preview.toString(), access)
        val (status, login) = post("/api/auth/device-code/poll", poll)
        assertEquals(200 to "budi@landefen.test", status to login.getString("email"))
        assertEquals(404, post("/api/auth/device-code/poll", poll).first)
    }

    @Test
    fun newAccountIsUnverifiedUntilItsOtpAndRefreshEndsTheOldTokens() {
        val reg = post("/api/register", """{"name":"Eka","email":"eka@landefen.test","password":"rahasia1","country_code":"ID",
            "province_name":"Jawa Barat","city_name":"Bogor"}""").second
        assertFalse(reg.getBoolean("is_verified"))
        val access = reg.getString("access_token")
        val otp = stub.store.otps.getValue("verify:${stub.store.account("eka@landefen.test")!!.id}").code
        assertEquals(400, post("/api/profile/verify-email", """{"otp":"${(otp.toInt() + 1) % 1000000}"}""", access).first)
        assertEquals(200, post("/api/profile/verify-email", """{"otp":"$otp"}""", access).first)
        val refreshed = post("/api/refresh", """{"refresh_token":"${reg.getString("refresh_token")}"}""").second
        assertEquals(401, post("/api/profile/update-bio", """{"bio":"x"}""", access).first)
        assertEquals(200, post("/api/profile/update-bio", """{"bio":"x"}""", refreshed.getString("access_token")).first)
        assertEquals("REFRESH_INVALID", post("/api/refresh", """{"refresh_token":"${reg.getString("refresh_token")}"}""").second.getString("code"))
    }
}
