/*
 * Performs a bearer-authenticated GET on the IO dispatcher and reduces the outcome to the HTTP
 * status code paired with the parsed JSON object, or null when the body is blank or not an object.
 */
package id.landefen.free.net

import java.util.concurrent.CancellationException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET a bearer-authenticated endpoint, returning (httpCode, json). code=-1 on network/other error. */
internal suspend fun RakomApi.getAuthorized(url: String, accessToken: String): Pair<Int, JSONObject?> =
    withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A body that is not a JSON object yields null alongside the real status code, so
                // callers must check both values.
                val json = body.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
                // Non-success codes are returned as they are; only thrown exceptions produce -1.
                Pair(response.code, json)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine can be torn down.
            throw e
        } catch (e: IOException) {
            Pair(-1, null)
        } catch (e: Exception) {
            Pair(-1, null)
        }
    }
