/*
 * Loads announcements without authentication. Any non-2xx status becomes an Error labelled with
 * its code, an unparsable body becomes "invalid content", and IOException is flagged as a network
 * failure.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun getPublicAnnouncements(): ApiResult<List<AnnouncementItem>> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url(ApiConfig.ANNOUNCEMENTS_PUBLIC)
            .get()
            .build()
        RakomApi.client.newCall(req).execute().use { res ->
            val raw = res.body?.string().orEmpty()
            if (res.code !in 200..299) {
                return@withContext ApiResult.Error("HTTP ${res.code}", statusCode = res.code)
            }
            // The parse failure is caught here, not by the outer catch, so it reports invalid
            // content rather than the generic error message.
            val o = runCatching { JSONObject(raw) }.getOrNull()
                ?: return@withContext ApiResult.Error("Konten tidak valid.")
            ApiResult.Success(RakomApi.parseAnnouncementItems(o))
        }
    } catch (_: IOException) {
        ApiResult.Error("Gagal memuat pengumuman.", network = true)
    } catch (_: Exception) {
        ApiResult.Error("Terjadi kesalahan saat memuat pengumuman.")
    }
}
