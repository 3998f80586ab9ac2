/*
 * Reads a peer's presence with an authorized GET. It succeeds only on a 2xx status with a JSON
 * body; otherwise the code and any JSON go to extractError.
 */
package id.landefen.free.net

import org.json.JSONObject

/** GET status kehadiran peer DM. */
internal suspend fun dmPresenceBody(peerId: Int, accessToken: String): ApiResult<JSONObject> {
    val (code, json) = RakomApi.getAuthorized(
        "${ApiConfig.BASE_URL}/api/direct-messages/$peerId/presence",
        accessToken,
    )
    return if (code in 200..299 && json != null) {
        ApiResult.Success(json)
    } else {
        ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
    }
}
