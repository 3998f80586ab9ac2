/*
 * Asks the server to hide every DM conversation by posting an empty JSON object. Only the outcome
 * matters, so the reply body is dropped and Unit is returned.
 */
package id.landefen.free.net

import org.json.JSONObject

/** POST `direct-messages/hide-all`. */
internal suspend fun dmHideAllConversationsBody(accessToken: String): ApiResult<Unit> =
    when (
        val res = RakomApi.postAuthorizedJson(
            url = "${ApiConfig.BASE_URL}/api/direct-messages/hide-all",
            accessToken = accessToken,
            body = JSONObject(),
        )
    ) {
        is RakomApi.RawResponse.Body -> {
            // Success is judged by status alone, so a success reply without JSON still yields
            // Success.
            if (res.isSuccess) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
            }
        }
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(res.message, network = true)
    }
