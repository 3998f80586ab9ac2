package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetch a single admin channel via GET /api/admin/channels/{number}.
 * A blank token yields a 401 error without making a request; a non-success
 * response surfaces the server's error message.
 */
internal suspend fun RakomApi.getAdminChannel(
    accessToken: String,
    number: Int,
): ApiResult<AdminChannel> = withContext(Dispatchers.IO) {
    // A blank token returns before any request is built, so no call is made and the caller gets a
    // 401 as if the server had refused it.
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error(message = "Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    try {
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/admin/channels/$number")
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // json is null for an empty body and for one that is not a JSON object.
            val json = raw.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
            // A 2xx reply with an empty or unreadable body still becomes an Error carrying that
            // 2xx code, never a Success.
            if (response.isSuccessful && json != null) {
                ApiResult.Success(parseAdminChannel(json))
            } else {
                ApiResult.Error(
                    message = extractError(json, response.code),
                    statusCode = response.code,
                )
            }
        }
    } catch (e: IOException) {
        // Connection failures carry no status code; network lets callers tell them apart
        // from HTTP errors.
        ApiResult.Error(
            message = "Gagal memuat channel admin. Periksa koneksi internet.",
            network = true,
        )
    } catch (e: Exception) {
        ApiResult.Error(message = "Terjadi kesalahan saat memuat channel.")
    }
}
