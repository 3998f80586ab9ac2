package id.landefen.free.net

import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

suspend fun fetchMenuItemContent(id: Long): ApiResult<PageContent> = try {
    val req = Request.Builder()
        .url("${ApiConfig.APP_CONFIG}/menus/$id/content")
        .get()
        .build()
    RakomApi.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Success needs both a 2xx status and a body that parses as JSON; a 2xx with a non-JSON
        // body becomes an error.
        if (resp.code in 200..299 && json != null) {
            ApiResult.Success(PageContent(json.optString("label", ""), json.optString("content", "")))
        } else {
            // The fallback text applies when the body did not parse or carries no error text.
            ApiResult.Error(json?.optString("error").takeUnless { it.isNullOrBlank() } ?: "Konten tidak tersedia")
        }
    }
} catch (e: IOException) {
    // IOException is caught before Exception so that only I/O failures are flagged network.
    ApiResult.Error("Gagal memuat konten. Periksa koneksi internet.", network = true)
} catch (e: Exception) {
    ApiResult.Error("Terjadi kesalahan saat memuat konten.")
}
