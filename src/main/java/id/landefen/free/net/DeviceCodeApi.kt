/*
 * Runs a device-code login against the server over HTTP. A device calls create to get a short code
 * and a device token, then polls with that token until a session arrives, or cancels. A signed-in
 * client calls inspect on a code and then approve, using its access token. Every action goes
 * through post, which sends a JSON POST to a path ending in the action name on one shared client
 * and suspends until the callback resumes it with an ApiResult. Error statuses and unreadable
 * bodies are turned into errors before any action parser sees the body.
 */
package id.landefen.free.net

import id.landefen.free.data.DeviceInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object DeviceCodeApi {

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves all calls, with a 15 s connect timeout and a 20 s read timeout; the
     * builder passes through TlsCompat.apply before build.
     */
    private val client = TlsCompat.apply(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS),
    ).build()

    suspend fun create(info: DeviceInfo, clientKind: String): ApiResult<DeviceCodeChallenge> {
        val data = JSONObject()
            .put("android_id", info.androidId)
            .put("device_id", info.androidId)
            .put("device_label", "${info.brand} ${info.model}")
            .put("client_kind", clientKind)
        return post("create", data) { body, _ ->
            val code = body.optString("code")
            val token = body.optString("device_token")
            // optString yields an empty string for a missing key, so absent fields fail here too;
            // only a 6-character code with a 64-character token is accepted.
            if (code.length != 6 || token.length != 64) {
                ApiResult.Error("Kode dari server tidak valid.")
            } else {
                ApiResult.Success(
                    DeviceCodeChallenge(
                        code = code,
                        deviceToken = token,
                        expiresIn = body.optInt("expires_in", 300).coerceIn(1, 300),
                        interval = body.optInt("interval", 3).coerceAtLeast(3),
                    ),
                )
            }
        }
    }

    /**
     * secret is the device token obtained from create.
     */
    suspend fun poll(secret: String): ApiResult<LoginResult?> {
        val data = JSONObject().put("device_token", secret)
        return post("poll", data) { body, status ->
            if (status == 202) {
                ApiResult.Success(null)
            } else {
                val access = body.optString("access_token")
                val refresh = body.optString("refresh_token")
                // Only the two tokens are required; the other string fields may be empty and the
                // flags default to false when missing.
                if (access.isBlank() || refresh.isBlank()) {
                    ApiResult.Error("Sesi dari server tidak valid.")
                } else {
                    ApiResult.Success(
                        LoginResult(
                            email = body.optString("email"),
                            name = body.optString("name"),
                            isVerified = body.optBoolean("is_verified"),
                            locationText = body.optString("location_text"),
                            accessToken = body.optString("access_token"),
                            refreshToken = body.optString("refresh_token"),
                            wsToken = body.optString("ws_token"),
                            accessExpiresAt = body.optString("access_expires_at"),
                            needsLocation = body.optBoolean("needs_location"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * token is the approving client's access token, sent as a bearer header, unlike create, poll
     * and cancel.
     */
    suspend fun inspect(token: String, code: String): ApiResult<DeviceCodePreview> {
        val data = JSONObject().put("code", code)
        return post("inspect", data, token) { body, _ ->
            val requestId = body.optString("request_id")
            if (requestId.length != 64) {
                ApiResult.Error("Permintaan perangkat tidak valid.")
            } else {
                ApiResult.Success(
                    DeviceCodePreview(
                        requestId = requestId,
                        code = body.optString("code"),
                        deviceLabel = body.optString("device_label"),
                        clientKind = body.optString("client_kind"),
                    ),
                )
            }
        }
    }

    /**
     * Echoes the code and request id from an inspect preview; a 2xx JSON reply counts as success
     * whatever it contains.
     */
    suspend fun approve(token: String, preview: DeviceCodePreview): ApiResult<Unit> {
        val data = JSONObject()
            .put("code", preview.code)
            .put("request_id", preview.requestId)
        return post("approve", data, token) { _, _ -> ApiResult.Success(Unit) }
    }

    suspend fun cancel(secret: String): ApiResult<Unit> {
        val data = JSONObject().put("device_token", secret)
        return post("cancel", data) { _, _ -> ApiResult.Success(Unit) }
    }

    private suspend fun <T> post(
        action: String,
        payload: JSONObject,
        accessToken: String? = null,
        parse: (JSONObject, Int) -> ApiResult<T>,
    ): ApiResult<T> = suspendCancellableCoroutine { cont ->
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/auth/device-code/$action")
            .post(payload.toString().toRequestBody(jsonType))
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call; the callback that follows then finds the
        // continuation inactive and does nothing.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Skips resuming once the coroutine is no longer active, such as after
                // cancellation.
                if (cont.isActive) {
                    cont.resume(
                        ApiResult.Error(
                            "Periksa koneksi internet lalu coba lagi.",
                            network = true,
                        ),
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including thrown exceptions.
                response.use {
                    val result = try {
                        // A missing body becomes an empty string, and that or any non-JSON text
                        // gives null instead of throwing.
                        val body = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                        // parse only sees 2xx replies that have a JSON object body, plus the
                        // status so that poll can detect 202.
                        if (!response.isSuccessful || body == null) {
                            // A 404 on create gets its own message; otherwise the server's
                            // non-blank "error" field is used, else a generic message.
                            val fallback = if (response.code == 404 && action == "create") {
                                "Login kode POC belum tersedia di server. Hubungi pengelola aplikasi."
                            } else {
                                body?.optString("error")?.ifBlank { null } ?: "Gagal menghubungi server."
                            }
                            ApiResult.Error(fallback, statusCode = response.code)
                        } else {
                            parse(body, response.code)
                        }
                    } catch (error: Exception) {
                        // Catches exceptions from reading the body or from parse; the network flag
                        // is set only for IOException.
                        ApiResult.Error(
                            "Respons server tidak dapat dibaca.",
                            network = error is IOException,
                        )
                    }
                    if (cont.isActive) cont.resume(result)
                }
            }
        })
    }
}
