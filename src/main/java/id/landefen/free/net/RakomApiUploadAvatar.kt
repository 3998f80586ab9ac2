/*
 * Sends an image data-URI as JSON to the profile upload-avatar endpoint on the IO dispatcher and
 * turns the raw response into an ApiResult. A blank token returns a 401 error without making a
 * request. Transport failures become network errors, and a successful JSON body yields its picture
 * field.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * POST /api/profile/upload-avatar — body JSON `{image}` sebagai data-URI.
 * Mengembalikan field `picture` dari server.
 */
internal suspend fun RakomApi.uploadAvatar(
    accessToken: String,
    imageDataUri: String
): ApiResult<String> = withContext(Dispatchers.IO) {
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    val body = JSONObject().put("image", imageDataUri)
    when (
        val res = postAuthorizedJson(
            "${ApiConfig.PROFILE}/upload-avatar",
            accessToken,
            body
        )
    ) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
        is RakomApi.RawResponse.Body -> {
            val json = res.json
            // A success status whose body is missing or is not JSON still falls to the error
            // branch.
            if (res.isSuccess && json != null) {
                ApiResult.Success(json.optString("picture"))
            } else {
                ApiResult.Error(extractError(json, res.code), statusCode = res.code)
            }
        }
    }
}
