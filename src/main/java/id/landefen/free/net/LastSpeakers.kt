/*
 * Fetches the last speakers of a channel through RakomApi.getAuthorized on the IO dispatcher and
 * returns the raw JSON body on a 2xx status, or an ApiResult.Error otherwise.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun RakomApi.lastSpeakers(
    channel: Int,
    accessToken: String,
): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val (code, json) = getAuthorized(
        "${ApiConfig.BASE_URL}/api/channels/$channel/last-speakers",
        accessToken,
    )
    // A 2xx status without a JSON body is still treated as an error.
    if (code in 200..299 && json != null) {
        ApiResult.Success(json)
    } else {
        // Whatever code getAuthorized returned, including -1, becomes the statusCode, and the
        // network flag is not set.
        ApiResult.Error(extractError(json, code), statusCode = code)
    }
}
