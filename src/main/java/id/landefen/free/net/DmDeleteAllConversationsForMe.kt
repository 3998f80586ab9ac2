/*
 * Deletes all of the caller's DM conversations with an authorized POST of an empty JSON object on
 * the IO dispatcher.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Delete every DM conversation for the calling user.
 *
 *   POST /api/direct-messages/delete-all-for-me
 */
suspend fun dmDeleteAllConversationsForMe(accessToken: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val url = "${ApiConfig.BASE_URL}/api/direct-messages/delete-all-for-me"
    when (val raw = RakomApi.postAuthorizedJson(url, accessToken, JSONObject())) {
        is RakomApi.RawResponse.Body -> {
            // Unlike the other DM calls, the body is ignored on success, so a 2xx reply without
            // JSON still returns Success(Unit).
            if (raw.isSuccess) ApiResult.Success(Unit)
            else ApiResult.Error(
                message = RakomApi.extractError(raw.json, raw.code),
                statusCode = raw.code,
            )
        }
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(raw.message, network = true)
    }
}
