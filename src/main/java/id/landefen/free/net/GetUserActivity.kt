/*
 * Fetches one page of a user's activity log through RakomApi.getAuthorized on the IO dispatcher
 * and maps the "rows" array to UserActivityEntry items. A blank token, a non-2xx status, a missing
 * response and any exception thrown while mapping each end in ApiResult.Error, and only a missing
 * response carries the network flag.
 */
package id.landefen.free.net

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * page and pageSize go into the query string as given, with no range check.
 */
suspend fun RakomApi.getUserActivity(
    accessToken: String,
    userId: Int,
    page: Int,
    pageSize: Int,
): ApiResult<List<UserActivityEntry>> = withContext(Dispatchers.IO) {
    // A blank token returns a 401 error at once, so no request is made without credentials.
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error(
            "Sesi habis, silakan masuk ulang.",
            statusCode = 401,
        )
    }
    try {
        // Receives the status code and the parsed JSON body, which may be null.
        val (code, json) = getAuthorized(
            "${ApiConfig.BASE_URL}/api/users/$userId/activity?page=$page&pageSize=$pageSize",
            accessToken,
        )
        // getAuthorized answers -1 when no response came: that takes the connection path below.
        if (code == -1) throw IOException()
        // A non-2xx status returns the server's extracted message along with that status.
        if (code !in 200..299) {
            return@withContext ApiResult.Error(extractError(json, code), statusCode = code)
        }
        // A body without a "rows" array yields an empty list, not an error.
        val rows = json?.optJSONArray("rows") ?: JSONArray()
        val entries = buildList {
            for (i in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole page.
                val row = rows.optJSONObject(i) ?: continue
                // A missing or non-object detail gives a null detailValue.
                val detail = row.optJSONObject("detail")
                add(
                    UserActivityEntry(
                        action = row.optString("action"),
                        targetName = row.optNullableString("targetName"),
                        channelNumber = if (row.isNull("channelNumber")) null else row.optInt("channelNumber"),
                        detailValue = detail?.let {
                            // Falls back from "name" to "code"; if both are blank or missing the
                            // detail is null.
                            it.optString("name", "").ifBlank { it.optString("code", "") }.ifBlank { null }
                        },
                        createdAtMs = parseIsoMs(row.optString("createdAt", "")),
                    )
                )
            }
        }
        // An empty or missing rows array still gives Success with an empty list.
        ApiResult.Success(entries)
    } catch (e: IOException) {
        // Reached both by the IOException thrown above for code -1 and by any IOException from the
        // request itself.
        ApiResult.Error(
            "Gagal memuat aktivitas. Periksa koneksi internet.",
            network = true,
        )
    } catch (e: Exception) {
        // Any other exception, for example one thrown while mapping a row, is reported without the
        // network flag.
        ApiResult.Error("Terjadi kesalahan saat memuat aktivitas.")
    }
}
