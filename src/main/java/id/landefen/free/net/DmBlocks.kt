/*
 * Fetches the caller's block list with an authorized GET on the IO dispatcher.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * List peer yang kamu block (server-side).
 *
 *   GET /api/direct-messages/blocks
 */
suspend fun dmBlocks(accessToken: String): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val url = "${ApiConfig.BASE_URL}/api/direct-messages/blocks"
    val (code, json) = RakomApi.getAuthorized(url, accessToken)
    // Only a 2xx status with parsed JSON succeeds; a 204 without a body becomes an Error with
    // statusCode 204.
    if (code in 200..299 && json != null) ApiResult.Success(json)
    else ApiResult.Error(
        message = RakomApi.extractError(json, code),
        statusCode = code,
    )
}
