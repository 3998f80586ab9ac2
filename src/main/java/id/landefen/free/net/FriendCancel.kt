/*
 * Sends an authorized POST with an empty JSON body to the cancel endpoint for one peer and maps
 * the reply to an ApiResult.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun friendCancel(peerId: Int, accessToken: String): ApiResult<Unit> {
    val res = RakomApi.postAuthorizedJson(
        "${ApiConfig.BASE_URL}/api/friends/$peerId/cancel",
        accessToken,
        JSONObject(),
    )
    return when (res) {
        is RakomApi.RawResponse.Body -> if (res.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            // Rejected requests keep their HTTP code as statusCode, and transport failures are
            // flagged as network errors.
            ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
        }
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
    }
}
