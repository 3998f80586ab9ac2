/*
 * Posts a forgot-password request for an email address and maps the reply to an ApiResult.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun forgotPassword(email: String): ApiResult<Unit> {
    val res = RakomApi.postJson(
        ApiConfig.FORGOT_PASSWORD,
        JSONObject().put("email", email.trim().lowercase()),
    )
    return when (res) {
        is RakomApi.RawResponse.Body -> if (res.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            // Errors here carry no status code, and transport failures are not flagged as network
            // errors.
            ApiResult.Error(RakomApi.extractError(res.json, res.code))
        }
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message)
    }
}
