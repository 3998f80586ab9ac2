/*
 * Posts email, one-time code and new password as JSON to the reset-password endpoint; a transport
 * failure or non-success reply becomes ApiResult.Error, anything else Success(Unit).
 */
package id.landefen.free.net

import org.json.JSONObject

internal suspend fun resetPasswordRequest(email: String, otp: String, newPassword: String): ApiResult<Unit> {
    val payload = JSONObject().apply {
        put("email", email.trim().lowercase())
        // Email and OTP are trimmed, email also lowercased; the new password is sent unchanged.
        put("otp", otp.trim())
        put("password", newPassword)
    }
    return when (val raw = RakomApi.postJson(ApiConfig.RESET_PASSWORD, payload)) {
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
