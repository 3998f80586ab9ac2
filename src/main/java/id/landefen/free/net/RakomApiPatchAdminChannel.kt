/*
 * Saves a partial edit to one admin channel by sending the JSON payload as a PATCH to the given
 * sub-path of that channel, running on the IO dispatcher. The response body is read only to build
 * an error, and only when the status is not successful. On success the body is ignored and the
 * channel is fetched again with getAdminChannel, so the caller gets the stored state rather than
 * the PATCH reply. IOExceptions become network errors, and any other exception becomes a generic
 * error.
 */
package id.landefen.free.net

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun RakomApi.patchAdminChannel(accessToken: String, number: Int, subPath: String, payload: JSONObject): ApiResult<AdminChannel> = withContext(Dispatchers.IO) {
    if (accessToken.isBlank()) {
        // A blank token returns a 401 error at once, without making any request.
        return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    try {
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/admin/channels/$number/$subPath")
            .addHeader("Authorization", "Bearer $accessToken")
            .patch(payload.toString().toRequestBody(RakomApi.JSON))
            .build()
        // use closes the response before the follow-up fetch starts.
        RakomApi.client.newCall(request).execute().use { response ->
            val raw = response.body?.string()?.takeIf { it.isNotBlank() }
            // A blank or unparseable body becomes null instead of throwing, so extractError still
            // gets the status code to work from.
            val json = raw?.let { text -> runCatching { JSONObject(text) }.getOrNull() }
            if (!response.isSuccessful) {
                return@withContext ApiResult.Error(RakomApi.extractError(json, response.code), statusCode = response.code)
            }
        }
        // Re-read the channel so the caller gets its saved state
        RakomApi.getAdminChannel(accessToken, number)
    } catch (e: IOException) {
        // This catch must stay before the generic Exception catch, or connection failures would
        // lose the network flag.
        ApiResult.Error("Gagal menyimpan channel. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan saat menyimpan channel.")
    }
}
