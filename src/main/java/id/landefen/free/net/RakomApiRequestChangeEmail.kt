/*
 * Asks the server to change the account email by posting the trimmed, lowercased address to
 * PROFILE/change-email through postAuthorizedJson. A blank token gives a 401 error before any
 * request is made. Any successful status returns Unit without reading the body.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** POST /api/profile/change-email */
suspend fun RakomApi.requestChangeEmail(accessToken: String, newEmail: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        val payload = JSONObject().put("new_email", newEmail.trim().lowercase())
        when (val res = postAuthorizedJson("${ApiConfig.PROFILE}/change-email", accessToken, payload)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
            is RakomApi.RawResponse.Body -> if (res.isSuccess) ApiResult.Success(Unit)
                else ApiResult.Error(extractError(res.json, res.code), statusCode = res.code)
        }
    }
