/*
 * Marks the conversation with a peer as read by posting an empty JSON body, and returns the
 * server's JSON reply.
 */
package id.landefen.free.net

import org.json.JSONObject

/** POST tandai DM dengan peer sebagai sudah dibaca. */
internal suspend fun dmMarkReadBody(peerId: Int, accessToken: String): ApiResult<JSONObject> =
    when (
        val res = RakomApi.postAuthorizedJson(
            url = "${ApiConfig.BASE_URL}/api/direct-messages/$peerId/read",
            accessToken = accessToken,
            body = JSONObject(),
        )
    ) {
        is RakomApi.RawResponse.Body -> {
            val json = res.json
            // A success status without a JSON body is still an error here, unlike the hide-all
            // call.
            if (res.isSuccess && json != null) {
                ApiResult.Success(json)
            } else {
                ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
            }
        }
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(res.message, network = true)
    }
