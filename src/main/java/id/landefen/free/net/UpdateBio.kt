package id.landefen.free.net

import id.landefen.free.data.DisplayTextSanitizer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Calls `POST /api/profile/update-bio` to overwrite the signed-in user's
 * free-text bio with its sanitized form.
 */
internal suspend fun RakomApi.updateBio(accessToken: String, bio: String): ApiResult<Unit> =
    withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        }
        // The server only ever receives the sanitized bio, never the raw input.
        val body = JSONObject().put("bio", DisplayTextSanitizer.sanitizeDisplayInfo(bio))

        // A Failure sets network, while a non-2xx Body becomes an Error with the server's
        // message and status code.
        when (val outcome = postAuthorizedJson("${ApiConfig.PROFILE}/update-bio", accessToken, body)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(outcome.message, network = true)
            is RakomApi.RawResponse.Body ->
                if (outcome.isSuccess) ApiResult.Success(Unit)
                else ApiResult.Error(extractError(outcome.json, outcome.code), statusCode = outcome.code)
        }
    }
