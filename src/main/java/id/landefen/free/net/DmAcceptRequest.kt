/*
 * Accepts the peer's message request with an authorized POST of an empty JSON object on the IO
 * dispatcher, mapping the raw response to an ApiResult.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Menerima message request dari peer. Body kosong.
 *
 *   POST /api/direct-messages/{peerId}/request/accept
 */
suspend fun dmAcceptRequest(
    peerId: Int,
    accessToken: String,
): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val url = "${ApiConfig.BASE_URL}/api/direct-messages/$peerId/request/accept"
    when (val raw = RakomApi.postAuthorizedJson(url, accessToken, JSONObject())) {
        is RakomApi.RawResponse.Body -> {
            val json = raw.json
            // A success status alone is not enough: with no parsed JSON body the call still
            // returns an Error with that status code.
            if (raw.isSuccess && json != null) ApiResult.Success(json)
            else ApiResult.Error(
                message = RakomApi.extractError(json, raw.code),
                statusCode = raw.code,
            )
        }
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
    }
}
