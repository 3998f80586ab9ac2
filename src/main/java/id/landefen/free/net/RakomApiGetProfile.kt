/*
 * Fetches the user's profile with a bearer token on the IO dispatcher. It returns Success only for
 * a 2xx response whose body parses as JSON; anything else becomes an Error carrying the extracted
 * message and HTTP code, or the network flag on IOException.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun getProfile(accessToken: String): ApiResult<ServerProfile> = withContext(Dispatchers.IO) {
    // A blank token returns status 401 without making any network call.
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    try {
        val req = Request.Builder()
            .url(ApiConfig.PROFILE)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()
        RakomApi.client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // An empty or non-JSON body gives null instead of throwing, so a 2xx with bad JSON
            // goes to the Error branch and extractError receives null.
            val json = body.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (res.isSuccessful && json != null) {
                ApiResult.Success(RakomApi.parseServerProfile(json))
            } else {
                ApiResult.Error(
                    message = RakomApi.extractError(json, res.code),
                    statusCode = res.code
                )
            }
        }
    } catch (_: IOException) {
        ApiResult.Error("Gagal sinkron profil. Periksa koneksi internet Anda.", network = true)
    } catch (_: Exception) {
        ApiResult.Error("Terjadi kesalahan saat sinkron profil.")
    }
}
