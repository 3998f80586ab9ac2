/*
 * Deletes the account by POSTing the password, with the bearer token, to the profile
 * delete-account endpoint, mapping the raw response to ApiResult<Unit>.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun deleteAccount(accessToken: String, password: String): ApiResult<Unit> {
    // A blank token gives a local 401 before any request is made.
    if (accessToken.isBlank()) return ApiResult.Error(message = "Sesi habis, silakan masuk ulang.", statusCode = 401)

    // The password is sent as typed, without trimming.
    val body = JSONObject().apply { put("password", password) }
    // Only a failure where no response arrived is flagged as a network error.
    return when (val res = RakomApi.postAuthorizedJson("${ApiConfig.PROFILE}/delete-account", accessToken, body)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(message = res.message, network = true)
        is RakomApi.RawResponse.Body -> if (res.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error(message = RakomApi.extractError(res.json, res.code), statusCode = res.code)
        }
    }
}
