/*
 * Fetches the WebSocket token with a direct OkHttp GET to ApiConfig.WS_TOKEN, sending the access
 * token as a Bearer header, on the IO dispatcher. The body is read as text, parsed as JSON, and
 * its ws_token field is returned. A failed status, an empty or unparseable body, or a blank token
 * each return ApiResult.Error with the response code, while an IOException is flagged as a network
 * failure.
 */
package id.landefen.free.net

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Mengambil WebSocket token.
 * GET /api/ws-token  dengan Authorization: Bearer.
 */
suspend fun RakomApi.getWsToken(accessToken: String): ApiResult<String> =
    withContext(Dispatchers.IO) {
        // A blank token returns 401 without calling the server.
        if (accessToken.isBlank()) {
            return@withContext ApiResult.Error(
                "Sesi habis.", statusCode = 401,
            )
        }
        try {
            // Built per call and sent with RakomApi's shared client, so that client's settings
            // apply to this request.
            val request = Request.Builder()
                .url(ApiConfig.WS_TOKEN)
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()

            // use closes the response on every return path, including the early error returns.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty().ifBlank { null }
                // runCatching turns invalid JSON into null instead of an exception, so a body such
                // as plain text lands in the error branch below.
                val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
                // A 2xx response whose body is empty or not valid JSON is still reported as an
                // error.
                if (!response.isSuccessful || json == null) {
                    return@withContext ApiResult.Error(
                        extractError(json, response.code), statusCode = response.code,
                    )
                }
                // optString gives an empty string for a missing key, so the blank check below also
                // covers absence.
                val wsToken = json.optString("ws_token")
                // For example, a 200 reply with {"ws_token":""} returns an error that carries
                // statusCode 200.
                if (wsToken.isBlank()) {
                    return@withContext ApiResult.Error(
                        "Token koneksi kosong.", statusCode = response.code,
                    )
                }
                ApiResult.Success(wsToken)
            }
        } catch (e: IOException) {
            // OkHttp's execute throws IOException when the connection fails, so no response code
            // exists here.
            ApiResult.Error("Gagal mengambil token koneksi.", network = true)
        } catch (e: Exception) {
            // Any other exception is reported without the network flag.
            ApiResult.Error("Terjadi kesalahan saat mengambil token koneksi.")
        }
    }
