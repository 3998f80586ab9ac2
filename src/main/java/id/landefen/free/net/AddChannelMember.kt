/*
 * Posts the member to a channel and folds the raw response into an ApiResult.
 */
package id.landefen.free.net

import org.json.JSONObject

/** Admin adds a user to a channel with the given role. */
suspend fun addChannelMember(
    userId: Int,
    role: String,
    number: Int,
    accessToken: String,
): ApiResult<Unit> {
    // The channel number goes in the URL path, not the body.
    val payload = JSONObject().apply { put("userId", userId); put("role", role) }
    // Transport failures become network errors; non-success replies keep their status code.
    return when (val res = RakomApi.postAuthorizedJson(
        "${ApiConfig.BASE_URL}/api/admin/channels/$number/members",
        accessToken, payload,
    )) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
        is RakomApi.RawResponse.Body -> if (res.isSuccess) ApiResult.Success(Unit)
        else ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
    }
}
