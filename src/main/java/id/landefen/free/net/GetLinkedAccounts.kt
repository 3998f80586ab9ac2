/*
 * Fetches the accounts linked to one user through an authorized GET, run on the IO dispatcher, and
 * maps each object in the response's "accounts" array to a LinkedAccount. Every outcome is wrapped
 * in ApiResult. A blank token is answered as a 401 before any request is made. A non-2xx reply
 * carries the extracted error text and its status code. IOException is reported as a network
 * failure, and any other exception as a generic error.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun RakomApi.getLinkedAccounts(accessToken: String, userId: Int): ApiResult<List<LinkedAccount>> {
    return withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        try {
            val (code, json) = RakomApi.getAuthorized("${ApiConfig.BASE_URL}/api/users/$userId/linked", accessToken)
            // getAuthorized answers -1 when no response came: that takes the connection path below.
            if (code == -1) throw IOException()
            if (code !in 200..299) {
                return@withContext ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
            }
            // A missing "accounts" array becomes an empty array, so the call still succeeds with
            // an empty list.
            val arr = json?.optJSONArray("accounts") ?: JSONArray()
            val list = buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        LinkedAccount(
                            id = o.optInt("id"),
                            name = o.optString("name", ""),
                            code = o.optString("code", ""),
                            role = o.optString("role", "user"),
                            isBanned = o.optBoolean("isBanned", false),
                            matchedBy = o.optString("matchedBy", "android"),
                        )
                    )
                }
            }
            ApiResult.Success(list)
        } catch (e: IOException) {
            // This catch must stay before the generic one. It is the only path that sets
            // network.
            ApiResult.Error("Gagal memuat data perangkat. Periksa koneksi internet.", network = true)
        } catch (e: Exception) {
            // Any other exception ends here, with neither a status code nor the network flag set.
            ApiResult.Error("Terjadi kesalahan saat memuat data perangkat.")
        }
    }
}
