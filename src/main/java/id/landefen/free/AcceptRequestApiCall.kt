package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

internal class AcceptRequestApiCall(
    private val conv: DmInboxActivity.Conv,
) : suspend (String) -> ApiResult<JSONObject> {
    /**
     * dmApiCall supplies the access token; only conv.peerId is taken from conv.
     */
    override suspend fun invoke(accessToken: String): ApiResult<JSONObject> = RakomApi.dmAcceptRequest(accessToken, conv.peerId)

}
