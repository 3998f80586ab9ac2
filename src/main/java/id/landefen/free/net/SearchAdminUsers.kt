/*
 * Searches users with an access token, either inside one channel or across all users, and turns
 * the JSON rows into AdminUserSearchResult objects with their channel memberships. A blank token,
 * non-2xx status, lost connection or any other exception each become ApiResult.Error; only the
 * connection case sets network = true, so callers can tell it apart.
 */
package id.landefen.free.net

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONArray

internal suspend fun searchAdminUsers(
    accessToken: String,
    query: String,
    channelNumber: Int?
): ApiResult<List<AdminUserSearchResult>> {
    // Fails before any request, with status 401, when the token is empty or whitespace.
    if (accessToken.isBlank()) return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    return try {
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        // Only the global search caps results with pageSize=8; the trimmed query is URL-encoded in
        // both.
        val url = if (channelNumber != null) {
            "${ApiConfig.BASE_URL}/api/admin/channels/$channelNumber/user-search?q=$encoded"
        } else {
            "${ApiConfig.BASE_URL}/api/admin/users?q=$encoded&pageSize=8"
        }
        val (code, json) = RakomApi.getAuthorized(url, accessToken)
        // getAuthorized answers -1 when no response came: that takes the connection path below.
        if (code == -1) throw IOException()
        if (code !in 200..299) {
            return ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
        }
        // A body without a rows array, or no body at all, yields an empty success list rather than
        // an error.
        val rows = json?.optJSONArray("rows") ?: JSONArray()
        val users = buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                val roles = row.optJSONArray("channelRoles")
                val roleList = buildList {
                    if (roles != null) {
                        for (roleIndex in 0 until roles.length()) {
                            val r = roles.optJSONObject(roleIndex) ?: continue
                            // A missing role defaults to warga_channel, a missing or blank
                            // adminRank to null, and a missing channelNumber reads as 0.
                            add(
                                UserChannelMembership(
                                    channelNumber = r.optInt("channelNumber"),
                                    role = r.optString("role", "warga_channel"),
                                    adminRank = r.optString("adminRank", "").ifBlank { null },
                                )
                            )
                        }
                    }
                }
                add(
                    AdminUserSearchResult(
                        id = row.optInt("id"),
                        name = row.optString("name"),
                        email = row.optString("email"),
                        code = row.optString("code"),
                        channelRoles = roleList,
                        accountRole = row.optString("role", "user"),
                        isVerified = row.optBoolean("isVerified", false),
                    )
                )
            }
        }
        ApiResult.Success(users)
    } catch (_: IOException) {
        ApiResult.Error("Gagal mencari user. Periksa koneksi internet.", network = true)
    } catch (_: Exception) {
        ApiResult.Error("Terjadi kesalahan saat mencari user.")
    }
}
