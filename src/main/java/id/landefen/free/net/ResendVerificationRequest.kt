/*
 * Posts the email and password as JSON to the resend-verification endpoint and maps the reply to
 * ApiResult: Success on a successful body, otherwise an error message.
 */
package id.landefen.free.net

import org.json.JSONObject

internal suspend fun resendVerificationRequest(email: String, password: String): ApiResult<Unit> {
    val payload = JSONObject().apply {
        put("email", email.trim().lowercase())
        put("password", password)
    }
    return when (val raw = RakomApi.postJson(ApiConfig.RESEND_VERIFICATION, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message)
        is RakomApi.RawResponse.Body -> {
            if (raw.isSuccess) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error(RakomApi.extractError(raw.json, raw.code))
            }
        }
    }
}
