/*
 * Loads the public banner configuration and turns it into a BannerConfig holding a version number
 * and a list of banner strings, or into an ApiResult.Error for a failed status, an unparseable
 * body or an exception.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetch the remote banner list from GET /api/banners.
 *
 * This is a public endpoint, so no authorization header is sent. Failures are
 * returned as [ApiResult.Error] rather than thrown; blank banner entries are
 * skipped.
 */
internal suspend fun RakomApi.getBanners(): ApiResult<BannerConfig> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url(ApiConfig.BANNERS)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Failed responses report only the bare code, such as "HTTP 503"; the body is read
                // but not inspected.
                ApiResult.Error(message = "HTTP ${response.code}", statusCode = response.code)
            } else {
                val json = runCatching { JSONObject(raw) }.getOrNull()
                if (json == null) {
                    ApiResult.Error(message = "Konten tidak valid.")
                } else {
                    // A missing banners key gives an empty list, so a success can carry zero
                    // banners.
                    val arr = json.optJSONArray("banners") ?: JSONArray()
                    val urls = buildList {
                        for (i in 0 until arr.length()) {
                            val u = arr.optString(i)
                            if (u.isNotBlank()) add(u)
                        }
                    }
                    // A missing version defaults to 0, so {"banners":["a",""]} gives
                    // BannerConfig(0, ["a"]).
                    ApiResult.Success(BannerConfig(json.optInt("version", 0), urls))
                }
            }
        }
    } catch (e: IOException) {
        ApiResult.Error("Gagal memuat banner. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan saat memuat banner.")
    }
}
