/*
 * Looks up an e-mail with an unauthenticated POST to ApiConfig.CHECK_EMAIL and reports whether an
 * account exists and whether it has a password. A success with a JSON body is read field by field,
 * a 409 is treated as an existing account, and anything else becomes an ApiResult.Error.
 */
package id.landefen.free.net

import org.json.JSONObject

/** Cek apakah email sudah terdaftar, dan apakah akun punya password. */
suspend fun checkEmailExists(email: String): ApiResult<CheckEmailResult> {
    // The email is trimmed and lowercased, so case and spacing variants give the same lookup.
    val payload = JSONObject().put("email", email.trim().lowercase())
    // A failure with no response is returned without the network flag, unlike the authorized calls
    // in this package.
    return when (val res = RakomApi.postJson(ApiConfig.CHECK_EMAIL, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(message = res.message)
        is RakomApi.RawResponse.Body -> when {
            // If hasPassword is absent, it is assumed true.
            res.isSuccess && res.json != null -> ApiResult.Success(
                CheckEmailResult(
                    exists = res.json.optBoolean("exists", false),
                    hasPassword = res.json.optBoolean("hasPassword", true),
                ),
            )
            // A 409 counts as an existing account with a password, not as an error.
            res.code == 409 -> ApiResult.Success(CheckEmailResult(exists = true, hasPassword = true))
            else -> ApiResult.Error(message = RakomApi.extractError(res.json, res.code), statusCode = res.code)
        }
    }
}
