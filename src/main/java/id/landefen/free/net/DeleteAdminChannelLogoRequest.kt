/*
 * Deletes one channel's logo through an authorized DELETE to the admin channels path and maps the
 * outcome to ApiResult<Unit>. A blank token fails locally with status 401, so no request is sent.
 */
package id.landefen.free.net

import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

internal suspend fun deleteAdminChannelLogoRequest(accessToken: String, number: Int): ApiResult<Unit> {
    if (accessToken.isBlank()) return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    return try {
        val req = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/admin/channels/$number/logo")
            .addHeader("Authorization", "Bearer $accessToken")
            .delete()
            .build()
        RakomApi.client.newCall(req).execute().use {
            val text = it.body?.string().orEmpty()
            // A blank or unparsable body becomes null instead of throwing, so a 500 that returns
            // an HTML page still yields an Error carrying code 500.
            val json = text.takeIf(String::isNotBlank)?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()
            }
            // A successful response ignores its body.
            if (it.isSuccessful) ApiResult.Success(Unit)
            else ApiResult.Error(
                RakomApi.extractError(json, it.code),
                statusCode = it.code,
            )
        }
    } catch (e: IOException) {
        // This catch must stay before the generic one, or connection failures would lose
        // network.
        ApiResult.Error("Gagal hapus logo. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan saat hapus logo.")
    }
}
