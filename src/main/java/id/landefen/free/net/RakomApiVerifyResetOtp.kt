/*
 * Checks a password-reset OTP for an email through postJson, which sends no token, and returns
 * Success only on a success status.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** POST /api/verify-reset-otp */
internal suspend fun RakomApi.verifyResetOtp(email: String, otp: String): ApiResult<Unit> =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("email", email.trim().lowercase())
            .put("otp", otp.trim())
        when (val res = postJson("${ApiConfig.BASE_URL}/api/verify-reset-otp", body)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message)
            is RakomApi.RawResponse.Body -> if (res.isSuccess) ApiResult.Success(Unit)
            else ApiResult.Error(extractError(res.json, res.code), statusCode = res.code)
        }
    }
