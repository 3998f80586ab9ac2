/*
 * Confirms a pending e-mail change by POSTing the OTP with the bearer token and returns the e-mail
 * field from a successful JSON reply.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun confirmChangeEmail(
    accessToken: String,
    otp: String,
): ApiResult<String> {
    // A blank token returns a local 401 without sending the OTP.
    if (accessToken.isBlank()) return ApiResult.Error(message = "Sesi habis, silakan masuk ulang.", statusCode = 401)

    // The OTP is trimmed, so surrounding spaces in a pasted code are dropped.
    val payload = JSONObject().apply { put("otp", otp.trim()) }
    return when (val res = RakomApi.postAuthorizedJson("${ApiConfig.PROFILE}/confirm-change-email", accessToken, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(message = res.message, network = true)
        is RakomApi.RawResponse.Body -> {
            val json = res.json
            if (res.isSuccess && json != null) {
                // If the response has no email field, optString yields an empty string, which
                // still counts as success.
                ApiResult.Success(json.optString("email"))
            } else {
                // json may be null here, for example on an error with no body, and extractError
                // gets it as it is.
                ApiResult.Error(message = RakomApi.extractError(json, res.code), statusCode = res.code)
            }
        }
    }
}
