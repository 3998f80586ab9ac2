/*
 * Changes the account password by POSTing the old and new passwords, with the bearer token, to the
 * profile change-password endpoint. The raw response is mapped to ApiResult<Unit>, and only a
 * response that never arrived is flagged as a network error.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun changePassword(
    accessToken: String,
    oldPassword: String,
    newPassword: String,
): ApiResult<Unit> {
    // A blank token returns a local 401 with no network call, so callers can handle it like a
    // server-side session expiry.
    if (accessToken.isBlank()) return ApiResult.Error(message = "Sesi habis, silakan masuk ulang.", statusCode = 401)

    // Both passwords are sent exactly as given, without trimming.
    val payload = JSONObject().apply {
        put("old_password", oldPassword)
        put("new_password", newPassword)
    }
    // Only a missing response is marked offline.
    return when (val res = RakomApi.postAuthorizedJson("${ApiConfig.PROFILE}/change-password", accessToken, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(message = res.message, network = true)
        is RakomApi.RawResponse.Body -> if (res.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            // The message comes from RakomApi.extractError, which gets the parsed body and the
            // status code.
            ApiResult.Error(message = RakomApi.extractError(res.json, res.code), statusCode = res.code)
        }
    }
}
