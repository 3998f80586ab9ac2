/*
 * Fetches one page of a channel's admin activity log and maps each row to a ChannelActivityEntry.
 * The readable summary comes from the row's detail object: a role change is shown through
 * roleLabel, otherwise the listed fields are diffed between before and after. Error handling
 * matches the user activity fetch: a blank token gives a local 401, -1 and transport failures are
 * network errors, other statuses carry the server message, and mapping exceptions give a generic
 * error.
 */
package id.landefen.free.net

import java.io.IOException
import org.json.JSONArray

suspend fun listChannelActivityRequest(
    token: String,
    channelNumber: Int,
    page: Int,
    pageSize: Int,
): ApiResult<List<ChannelActivityEntry>> {
    // A blank token returns a 401 without sending any request, so callers handle it the same way
    // as an expired session.
    if (token.isBlank()) {
        return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    return try {
        // page and pageSize are placed in the query string unchecked.
        val url = "${ApiConfig.BASE_URL}/api/admin/channels/$channelNumber/activity?page=$page&pageSize=$pageSize"
        val (code, json) = RakomApi.getAuthorized(url, token)
        // getAuthorized answers -1 when no response came: that takes the connection path below.
        if (code == -1) throw IOException()
        if (code !in 200..299) {
            return ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
        }
        // A missing "rows" array gives an empty list, not an error.
        val arr = json?.optJSONArray("rows") ?: JSONArray()
        val entries = mutableListOf<ChannelActivityEntry>()
        for (i in 0 until arr.length()) {
            // Rows that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // A missing action reads as an empty string.
            val action = o.optString("action")
            val detail = o.optJSONObject("detail")
            val label = when {
                // Without a detail object, both the summary and the role stay null.
                detail == null -> null
                // A role change takes priority over the field diff. A blank side defaults to
                // "user", so fromRole "" and toRole "staff_channel" gives "Non-warga → Staff".
                detail.optString("fromRole", "").isNotBlank() || detail.optString("toRole", "").isNotBlank() ->
                    "${roleLabel(detail.optString("fromRole", "").ifBlank { "user" })} → ${roleLabel(detail.optString("toRole", "").ifBlank { "user" })}"
                else -> {
                    val before = detail.optJSONObject("before")
                    val after = detail.optJSONObject("after")
                    val fields = detail.optJSONArray("fields")
                    // Without "fields" the label is null. Only listed fields whose before and
                    // after values differ are shown, with a missing value printed as "-". If
                    // nothing differs, the label is null.
                    fields?.let { f ->
                        val parts = mutableListOf<String>()
                        for (k in 0 until f.length()) {
                            val field = f.optString(k)
                            // opt yields null when the key is absent or the before object itself
                            // is missing.
                            val b = before?.opt(field)
                            val a = after?.opt(field)
                            // For example, fields ["name"] with before {"name":"A"} and after
                            // {"name":"B"} adds "name: A → B".
                            if (b != a) parts += "$field: ${b ?: "-"} → ${a ?: "-"}"
                        }
                        // Parts are joined with "; ", so two changes read like "name: A → B; code:
                        // - → X".
                        parts.joinToString("; ").ifBlank { null }
                    }
                }
            }
            entries += ChannelActivityEntry(
                action = action,
                actorName = o.optNullableString("actorName"),
                targetName = o.optNullableString("targetName"),
                role = detail?.optString("role", "")?.ifBlank { null },
                detailSummary = label,
                createdAtMs = RakomApi.parseIsoMs(o.optString("createdAt", "")),
            )
        }
        ApiResult.Success(entries)
    } catch (e: IOException) {
        // Also reached by the IOException thrown above when getAuthorized reports -1.
        ApiResult.Error("Gagal memuat aktivitas. Periksa koneksi internet.", network = true)
    } catch (e: Exception) {
        ApiResult.Error("Terjadi kesalahan saat memuat aktivitas.")
    }
}

/**
 * Unknown roles are shown as the raw role string.
 */
private fun roleLabel(role: String): String = when (role) {
    "user" -> "Non-warga"
    "staff_channel" -> "Staff"
    "warga_channel" -> "Warga"
    "admin_channel" -> "Admin Channel"
    else -> role
}
