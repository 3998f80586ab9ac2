package id.landefen.free.net

import id.landefen.free.data.DisplayTextSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Ubah nama profil — returns the saved name on success. */
suspend fun RakomApi.updateName(
    accessToken: String,
    name: String,
): ApiResult<String> = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        // The server receives the sanitized name.
        val payload = JSONObject().put("name", DisplayTextSanitizer.sanitizeDisplayName(name))
        when (val res = postAuthorizedJson("${ApiConfig.PROFILE}/update-name", accessToken, payload)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
            is RakomApi.RawResponse.Body -> if (res.isSuccess) {
                // Uses the name the server saved. If that is missing or blank, it falls back to
                // the sanitized name that was sent.
                ApiResult.Success(res.json?.optString("name")?.takeIf { it.isNotBlank() } ?: payload.getString("name"))
            } else {
                ApiResult.Error(extractError(res.json, res.code), statusCode = res.code)
            }
        }
    }
