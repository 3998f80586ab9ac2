/*
 * Asks the server to ban a user from a numbered channel by POSTing a JSON body with userId and an
 * optional reason to that channel's admin bans endpoint. The bearer-authorized raw response is
 * then mapped to ApiResult<Unit>.
 */
package id.landefen.free.net

import org.json.JSONObject

/** Admin bans a user from a channel. */
suspend fun addChannelBan(
    userId: Int,
    reason: String,
    number: Int,
    accessToken: String,
): ApiResult<Unit> {
    // Built fresh on each call; userId is always included.
    val payload = JSONObject().apply {
        put("userId", userId)
        // A blank reason is left out of the payload; any other reason is trimmed and capped at 255
        // characters.
        if (reason.isNotBlank()) put("reason", reason.trim().take(255))
    }
    // A transport failure is marked offline, while an HTTP error keeps its status code and the
    // server's message.
    return when (val res = RakomApi.postAuthorizedJson(
        "${ApiConfig.BASE_URL}/api/admin/channels/$number/bans",
        accessToken, payload,
    )) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
        is RakomApi.RawResponse.Body -> if (res.isSuccess) ApiResult.Success(Unit)
        else ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
    }
}
