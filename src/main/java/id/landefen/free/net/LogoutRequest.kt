/*
 * Posts the refresh token to the logout endpoint without an Authorization header. The reply
 * becomes Success, or an Error that carries the server's text and the status.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun logoutRequest(refreshToken: String?): ApiResult<Unit> {
    val body = JSONObject().apply {
        // refresh_token is left out when it is null or blank. The request is still posted with an
        // empty body.
        if (!refreshToken.isNullOrBlank()) put("refresh_token", refreshToken)
    }
    return when (val raw = RakomApi.postJson(ApiConfig.LOGOUT, body)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message)
        is RakomApi.RawResponse.Body -> {
            // Any 2xx counts as success, and the JSON that send parsed is then ignored.
            if (raw.isSuccess) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error(RakomApi.extractError(raw.json, raw.code), statusCode = raw.code)
            }
        }
    }
}
