/*
 * Performs an authorized DELETE to a caller-supplied URL and returns the parsed JSON body. A blank
 * token is rejected locally with status 401 before any network call.
 */
package id.landefen.free.net

import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

internal suspend fun deleteAuthorizedJsonRequest(accessToken: String, url: String): ApiResult<JSONObject> {
    if (accessToken.isBlank()) {
        return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    return try {
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .delete()
            .build()
        RakomApi.client.newCall(req).execute().use {
            val text = it.body?.string().orEmpty()
            val json = text.takeIf(String::isNotBlank)?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()
            }
            // Success needs both a 2xx status and a parseable JSON body, so a 204 or a non-JSON
            // 200 goes to the error branch and carries that 2xx code.
            if (it.isSuccessful && json != null) {
                ApiResult.Success(json)
            } else {
                ApiResult.Error(
                    RakomApi.extractError(json, it.code),
                    statusCode = it.code,
                )
            }
        }
    } catch (e: IOException) {
        // This also covers failures while reading the body, since string() runs inside the try.
        ApiResult.Error("Gagal terhubung ke server. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan tak terduga.")
    }
}
