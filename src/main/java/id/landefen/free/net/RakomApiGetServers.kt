/*
 * Fetches the server list and maps each element of a top-level JSON array to a ServerEntry,
 * filling defaults for absent keys. Unlike the other calls here, both HTTP and IOException
 * failures return an Error without statusCode or network arguments.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

internal suspend fun getServers(): ApiResult<List<ServerEntry>> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url(ApiConfig.SERVERS)
            .get()
            .build()
        RakomApi.client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                // HTTP failures here carry only a friendly message, with no statusCode.
                return@withContext ApiResult.Error(RakomApi.friendlyHttp(res.code))
            }
            // The body must be a JSON array. Malformed JSON or a non-object element throws into
            // the generic catch, so one bad element discards the whole list.
            val arr = JSONArray(body)
            val list = buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Arguments are passed by position, and missing keys default to "TS", 0, 1,
                    // empty and 443 in that order.
                    add(
                        ServerEntry(
                            o.optString("t", "TS"),
                            o.optInt("o", 0),
                            o.optInt("r", 1),
                            o.optString("h"),
                            o.optInt("p", 443)
                        )
                    )
                }
            }
            ApiResult.Success(list)
        }
    } catch (_: IOException) {
        ApiResult.Error("Gagal terhubung ke server. Periksa koneksi internet Anda.")
    } catch (_: Exception) {
        ApiResult.Error("Terjadi kesalahan saat memuat daftar server.")
    }
}
