/*
 * Fetches the friends list with an authorized GET and returns the raw JSON object, which
 * friendRequests also reads for incoming requests.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RakomApi.friendsList(accessToken: String): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val (code, json) = getAuthorized("${ApiConfig.BASE_URL}/api/friends", accessToken)
    // Any non-2xx code, or a 2xx response without a parsable body, becomes an error carrying that
    // code.
    if (code in 200..299 && json != null) {
        ApiResult.Success(json)
    } else {
        ApiResult.Error(RakomApi.extractError(json, code), statusCode = code)
    }
}
