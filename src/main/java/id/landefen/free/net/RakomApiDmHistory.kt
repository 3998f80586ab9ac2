/*
 * Loads one page of DM history with a peer through an authorized GET. It returns the parsed JSON
 * on any 2xx reply that carries a body.
 */
package id.landefen.free.net

import org.json.JSONObject

/** GET riwayat DM dengan satu peer; `before_id` hanya dikirim bila positif. */
internal suspend fun dmHistoryBody(
    accessToken: String,
    peerId: Int,
    limit: Int,
    beforeId: Int?,
): ApiResult<JSONObject> {
    val path = buildString {
        append("${ApiConfig.BASE_URL}/api/direct-messages/$peerId?limit=$limit")
        // A null, zero or negative beforeId leaves before_id out of the query entirely.
        if (beforeId != null && beforeId > 0) {
            append("&before_id=$beforeId")
        }
    }
    val (code, json) = RakomApi.getAuthorized(path, accessToken)
    return if (code in 200..299 && json != null) {
        ApiResult.Success(json)
    } else {
        ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
    }
}
