/*
 * Loads the user's DM conversations via an authorized GET on the IO dispatcher, returning the JSON
 * object as is.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetch the signed-in user's DM conversation list.
 *
 *   GET /api/direct-messages/conversations
 */
suspend fun dmConversations(accessToken: String): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val url = "${ApiConfig.BASE_URL}/api/direct-messages/conversations"
    // getAuthorized yields a status code and a nullable JSON body, destructured here in that
    // order.
    val (code, json) = RakomApi.getAuthorized(url, accessToken)
    if (code in 200..299 && json != null) ApiResult.Success(json)
    else ApiResult.Error(
        message = RakomApi.extractError(json, code),
        statusCode = code,
    )
}
