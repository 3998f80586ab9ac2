package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

internal class RejectApiCall(
    private val conv: DmInboxActivity.Conv,
) : suspend (String) -> ApiResult<JSONObject> {
    /**
     * dmApiCall supplies the access token; the request targets only conv.peerId.
     */
    override suspend fun invoke(accessToken: String): ApiResult<JSONObject> = RakomApi.dmRejectRequest(accessToken, conv.peerId)
}
