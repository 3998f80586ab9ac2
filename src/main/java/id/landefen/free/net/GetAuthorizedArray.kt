package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET a bearer-authenticated endpoint that returns a JSON ARRAY (unlike
 * [getAuthorized], which expects an object) and map each object to [parse].
 * Non-object elements in the array are skipped.
 */
internal suspend fun <T : Any> RakomApi.getAuthorizedArray(
    url: String,
    accessToken: String,
    parse: (JSONObject) -> T,
): ApiResult<List<T>> = withContext(Dispatchers.IO) {
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    try {
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The error body is read as a JSON object, not an array, so extractError can pull the
            // server's message.
            if (!response.isSuccessful) {
                ApiResult.Error(extractError(raw.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }, response.code), statusCode = response.code)
            } else {
                // parse the body as a JSON array (empty if invalid), then map
                // each element that is a JSONObject, skipping any other element.
                val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
                // An unreadable body on a 2xx reply gives Success with an empty list, not an
                // Error.
                val list = buildList {
                    for (i in 0 until arr.length()) {
                        // For [{"a":1}, 5, {"b":2}] the list has two items; the 5 is dropped.
                        arr.optJSONObject(i)?.let { add(parse(it)) }
                    }
                }
                ApiResult.Success(list)
            }
        }
    } catch (e: IOException) {
        ApiResult.Error("Gagal memuat data. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        // An exception thrown by parse ends up here, so one bad element fails the whole list.
        ApiResult.Error("Terjadi kesalahan saat memuat data.")
    }
}
