/*
 * Removes a friendship with an authorized DELETE sent straight through the client. Success is
 * judged from the HTTP status alone.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun RakomApi.friendUnfriend(peerId: Int, accessToken: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${ApiConfig.BASE_URL}/api/friends/$peerId")
        .addHeader("Authorization", "Bearer $accessToken")
        .delete()
        .build()
    try {
        // use closes the response even when an error result is returned.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            // The body is parsed only to extract an error message. An empty or non-JSON body gives
            // null instead of throwing.
            val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (response.isSuccessful) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error(
                    message = RakomApi.extractError(json, response.code),
                    statusCode = response.code,
                )
            }
        }
    } catch (e: IOException) {
        // Only IOException is caught, and it is mapped to a fixed network error.
        ApiResult.Error("Gagal memperbarui pertemanan.", network = true)
    }
}
