package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

internal class AcceptRequestApiCall(
    private val conv: DmInboxActivity.Conv,
) : suspend (String) -> ApiResult<JSONObject> {
    /**
     * dmApiCall supplies p1; only conv.peerId is taken from conv.
     */
    override suspend fun invoke(p1: String): ApiResult<JSONObject> = RakomApi.dmAcceptRequest(p1, conv.peerId)

}
