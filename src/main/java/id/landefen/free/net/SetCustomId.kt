/*
 * Sets the user's custom ID through the shared authorized-POST helper and returns the value the
 * server reports.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun setCustomId(accessToken: String, customId: String): ApiResult<String> = withContext(Dispatchers.IO) {
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    // The trimmed ID is what gets sent, so "  abc " is posted as "abc".
    val payload = JSONObject().put("custom_id", customId.trim())
    val url = "${ApiConfig.PROFILE}/custom-id"
    when (val raw = RakomApi.postAuthorizedJson(url, accessToken, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
        is RakomApi.RawResponse.Body -> if (raw.isSuccess) {
            // optString yields "" rather than null when "code" is absent, so the trimmed input is
            // returned only when the body had no parsable JSON.
            ApiResult.Success(raw.json?.optString("code") ?: customId.trim())
        } else {
            ApiResult.Error(RakomApi.extractError(raw.json, raw.code), statusCode = raw.code)
        }
    }
}
