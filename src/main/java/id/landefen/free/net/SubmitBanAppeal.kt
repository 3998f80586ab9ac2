package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Submits an appeal for a suspension. [email] + [password] identify the
 * caller; the request is sent without a session token.
 */
internal suspend fun RakomApi.submitBanAppeal(
    email: String,
    password: String,
    message: String,
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        // The email is trimmed and lowercased before sending, while the password is sent exactly
        // as typed.
        put("email", email.trim().lowercase())
        put("password", password)
        put("message", message.trim())
    }

    // Unlike the authorized calls, a Failure here does not set network.
    when (val outcome = postJson(ApiConfig.BAN_APPEALS, body)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(outcome.message)
        is RakomApi.RawResponse.Body ->
            if (outcome.isSuccess) ApiResult.Success(Unit)
            else ApiResult.Error(extractError(outcome.json, outcome.code), statusCode = outcome.code)
    }
}
