package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

internal class RejectApiCall(
    private val conv: DmInboxActivity.Conv,
) : suspend (String) -> ApiResult<JSONObject> {
    /**
     * dmApiCall supplies p1; the request targets only conv.peerId.
     */
    override suspend fun invoke(p1: String): ApiResult<JSONObject> = RakomApi.dmRejectRequest(p1, conv.peerId)
}
