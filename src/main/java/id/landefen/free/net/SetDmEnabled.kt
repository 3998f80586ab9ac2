/*
 * Sends the user's direct-message preference as the JSON body {"enabled": true|false} in an
 * authorized PUT on the IO dispatcher, and turns every outcome into an ApiResult. A 2xx reply
 * gives Success. Any other status gives an Error with extractError's message and that code. Thrown
 * exceptions become Errors with no status code.
 */
package id.landefen.free.net

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Calls `PUT /api/profile/dm-enabled` to set the signed-in user's
 * "terima Direct Message" preference.
 */
internal suspend fun RakomApi.setDmEnabled(accessToken: String, enabled: Boolean): ApiResult<Unit> =
    withContext(Dispatchers.IO) {
        // A blank token returns a 401-coded Error here, so no request is sent.
        if (accessToken.isBlank()) {
            return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        }
        val body = JSONObject().put("enabled", enabled)
        try {
            val request = Request.Builder()
                .url("${ApiConfig.PROFILE}/dm-enabled")
                .addHeader("Authorization", "Bearer $accessToken")
                .put(body.toString().toRequestBody(JSON))
                .build()

            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty().ifBlank { null }
                // A blank or non-JSON reply body leaves json null, so extractError receives null
                // plus the status code.
                val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (response.isSuccessful) ApiResult.Success(Unit)
                else ApiResult.Error(extractError(json, response.code), statusCode = response.code)
            }
        } catch (e: IOException) {
            // Only IOException sets network. Any other exception gets a generic message with
            // no status code.
            ApiResult.Error("Gagal menyimpan pengaturan. Periksa koneksi internet.", network = true)
        } catch (e: Exception) {
            ApiResult.Error("Terjadi kesalahan saat menyimpan pengaturan.")
        }
    }
