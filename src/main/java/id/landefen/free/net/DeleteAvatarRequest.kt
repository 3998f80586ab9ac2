package id.landefen.free.net

import org.json.JSONObject

internal suspend fun deleteAvatarRequest(accessToken: String): ApiResult<Unit> {
    if (accessToken.isBlank()) return ApiResult.Error("Sesi habis, silakan masuk ulang.", code = 401)
    // Sends an empty JSON object. Every Failure is reported as a network error, whatever its
    // cause.
    return when (val r = RakomApi.postAuthorizedJson(
        "https://backend.example/api/profile/delete-avatar",
        accessToken,
        JSONObject(),
    )) {
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(r.message, isNetwork = true)
        is RakomApi.RawResponse.Body -> if (r.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error(
                RakomApi.extractError(r.json, r.code),
                code = r.code,
            )
        }
    }
}
