/*
 * Performs an authorized DELETE to a caller-supplied URL when only the status matters, returning
 * ApiResult<Unit>. A blank token fails locally with status 401.
 */
package id.landefen.free.net

import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

internal suspend fun deleteAuthorizedRequest(accessToken: String, url: String): ApiResult<Unit> {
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
            // The body is read on every path, even though success discards it; use closes the
            // response afterwards.
            val text = it.body?.string().orEmpty()
            if (it.isSuccessful) {
                ApiResult.Success(Unit)
            } else {
                // JSON is parsed only for non-2xx responses. A blank or malformed body becomes
                // null, so extractError gets null plus the status code, for example 403.
                val json = text.takeIf(String::isNotBlank)?.let { raw ->
                    runCatching { JSONObject(raw) }.getOrNull()
                }
                ApiResult.Error(
                    RakomApi.extractError(json, it.code),
                    statusCode = it.code,
                )
            }
        }
    } catch (e: IOException) {
        // IOException is caught before Exception so connection problems keep the network flag
        // and their own message.
        ApiResult.Error("Gagal terhubung ke server. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan tak terduga.")
    }
}
