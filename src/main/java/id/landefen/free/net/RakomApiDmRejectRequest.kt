/*
 * Rejects a peer's DM request by posting an empty JSON object to the peer's request/reject path.
 * Replies are mapped the same way as in the mark-read call.
 */
package id.landefen.free.net

import org.json.JSONObject

/** POST tolak permintaan DM dari peer. */
internal suspend fun dmRejectRequestBody(peerId: Int, accessToken: String): ApiResult<JSONObject> =
    when (
        val res = RakomApi.postAuthorizedJson(
            url = "${ApiConfig.BASE_URL}/api/direct-messages/$peerId/request/reject",
            accessToken = accessToken,
            body = JSONObject(),
        )
    ) {
        is RakomApi.RawResponse.Body -> {
            val json = res.json
            if (res.isSuccess && json != null) {
                ApiResult.Success(json)
            } else {
                // Server rejections carry the HTTP code, while a RawResponse.Failure is flagged
                // network = true without one.
                ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
            }
        }
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(res.message, network = true)
    }
