/*
 * Fetches the relationship status with a peer through an authorized GET, and succeeds only on a
 * 2xx response with a parsed JSON body.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RakomApi.friendStatus(peerId: Int, accessToken: String): ApiResult<String> = withContext(Dispatchers.IO) {
    val (code, json) = getAuthorized("${ApiConfig.BASE_URL}/api/friends/$peerId/status", accessToken)
    if (code in 200..299 && json != null) {
        // A missing status field yields UNKNOWN.
        ApiResult.Success(json.optString("status", "UNKNOWN"))
    } else {
        ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
    }
}
