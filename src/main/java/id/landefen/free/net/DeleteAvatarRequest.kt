/*
 * Removes the current avatar by posting an empty JSON object to the profile delete-avatar endpoint
 * through RakomApi.postAuthorizedJson, then maps the raw response to ApiResult<Unit>.
 */
package id.landefen.free.net

import org.json.JSONObject

internal suspend fun deleteAvatarRequest(accessToken: String): ApiResult<Unit> {
    if (accessToken.isBlank()) return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    return when (val r = RakomApi.postAuthorizedJson(
        "${ApiConfig.PROFILE}/delete-avatar",
        accessToken,
        JSONObject(),
    )) {
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(r.message, network = true)
        is RakomApi.RawResponse.Body -> if (r.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error(
                RakomApi.extractError(r.json, r.code),
                statusCode = r.code,
            )
        }
    }
}
