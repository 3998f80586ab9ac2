/*
 * Sends an authorized POST with an empty JSON body to invite a peer as a friend, and returns the
 * relationship status the server reports or an error.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RakomApi.friendInvite(peerId: Int, accessToken: String): ApiResult<String> = withContext(Dispatchers.IO) {
    val res = postAuthorizedJson("${ApiConfig.BASE_URL}/api/friends/$peerId/invite", accessToken, JSONObject())
    when (res) {
        is RakomApi.RawResponse.Body -> if (res.isSuccess && res.json != null) {
            // A success body without a status field is read as OUTGOING_PENDING.
            ApiResult.Success(res.json.optString("status", "OUTGOING_PENDING"))
        } else {
            ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
        }
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
    }
}
