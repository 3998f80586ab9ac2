/*
 * Fetches a global page by key without an Authorization header. A millisecond timestamp in the
 * query and a no-cache header keep each request from being served from a cache. An error reply is
 * passed to extractError, with its JSON when the body parses and with null otherwise. A success
 * reply whose body is not JSON returns a fixed error with no status code.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Konten halaman global berdasarkan key. Publik (tanpa auth), dengan
 * query `t` sebagai cache-bust.
 */
suspend fun RakomApi.getPageContent(key: String): ApiResult<PageContent> = withContext(Dispatchers.IO) {
    try {
        // The key goes into the path exactly as given, without encoding.
        val url = "${ApiConfig.PAGES}/$key?t=${System.currentTimeMillis()}"
        val req = Request.Builder()
            .url(url)
            .addHeader("Cache-Control", "no-cache")
            .get()
            .build()
        RakomApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return@withContext ApiResult.Error(
                    RakomApi.extractError(runCatching { JSONObject(text) }.getOrNull(), resp.code),
                    statusCode = resp.code,
                )
            }
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: return@withContext ApiResult.Error("Konten tidak valid.")
            // A missing title or content becomes an empty string, and the "content" field fills
            // html.
            ApiResult.Success(
                PageContent(
                    title = json.optString("title", ""),
                    html = json.optString("content", ""),
                )
            )
        }
    } catch (e: IOException) {
        ApiResult.Error("Gagal memuat halaman. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan saat memuat halaman.")
    }
}
