/*
 * Trades a refresh token, plus the current access token or an empty string when it is null, for
 * new tokens by calling postJson on REFRESH. On success it returns a LoginResult that fills only
 * the token fields from the reply. The profile fields are blank placeholders and isVerified is
 * true. A transport failure gives a network error, and any other failure keeps the status and the
 * server's code.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun RakomApi.refresh(refreshToken: String, accessToken: String?): ApiResult<LoginResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("refresh_token", refreshToken)
            .put("access_token", accessToken ?: "")
        when (val res = postJson(ApiConfig.REFRESH, payload)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
            is RakomApi.RawResponse.Body -> {
                val json = res.json
                if (res.isSuccess && json != null) {
                    // optString returns "" for a missing key, so a success body without a token
                    // yields an empty string rather than an error.
                    ApiResult.Success(
                        LoginResult(
                            email = "", name = "", isVerified = true, locationText = "",
                            accessToken = json.optString("access_token"),
                            refreshToken = json.optString("refresh_token"),
                            wsToken = json.optString("ws_token"),
                            accessExpiresAt = json.optString("access_expires_at")
                        )
                    )
                } else {
                    // A blank code, or a null body, gives a null code.
                    ApiResult.Error(extractError(json, res.code), statusCode = res.code, code = json?.optString("code")?.ifBlank { null })
                }
            }
        }
    }
