package id.landefen.free.net

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Submits a report against `targetId`.
 *
 * Server-side: `POST /api/reports`
 * Body: { targetId: Int, reason: String, channel: Int, detail: String (only when not blank) }
 */
internal suspend fun RakomApi.submitReport(
    accessToken: String,
    targetId: Int,
    reason: String,
    channel: Int,
    detail: String,
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    // A blank token returns a 401 without touching the network.
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    val body = JSONObject().apply {
        put("targetId", targetId)
        put("reason", reason)
        put("channel", channel)
        // A blank detail is left out of the body entirely rather than sent as an empty string.
        if (detail.isNotBlank()) put("detail", detail)
    }

    try {
        val request = Request.Builder()
            .url(ApiConfig.REPORTS)
            .addHeader("Authorization", "Bearer $accessToken")
            .post(body.toString().toRequestBody(JSON))
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty().ifBlank { null }
            // An unreadable or empty error body turns into null, so a non-2xx reply still maps to
            // an Error carrying the status code.
            val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (response.isSuccessful) ApiResult.Success(Unit)
            else ApiResult.Error(extractError(json, response.code), statusCode = response.code)
        }
    } catch (e: IOException) {
        // This catch has to come before the general Exception catch, or connection failures would
        // lose the network flag.
        ApiResult.Error("Gagal mengirim laporan. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan saat mengirim laporan.")
    }
}
