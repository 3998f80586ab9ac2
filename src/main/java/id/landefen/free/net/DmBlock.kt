/*
 * Blocks a peer server-side via an authorized POST with an empty JSON body on the IO dispatcher;
 * transport failures map to network errors.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Block peer server-side.
 *
 *   POST /api/direct-messages/{peerId}/block
 */
suspend fun dmBlock(
    peerId: Int,
    accessToken: String,
): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val url = "${ApiConfig.BASE_URL}/api/direct-messages/$peerId/block"
    when (val raw = RakomApi.postAuthorizedJson(url, accessToken, JSONObject())) {
        is RakomApi.RawResponse.Body -> {
            val json = raw.json
            // Error text comes from RakomApi.extractError, which receives the body even when it is
            // null.
            if (raw.isSuccess && json != null) ApiResult.Success(json)
            else ApiResult.Error(
                message = RakomApi.extractError(json, raw.code),
                statusCode = raw.code,
            )
        }
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
    }
}
