/*
 * Sends the unfriend request for conv.peerId with the given access token; its Unit result carries
 * no response data.
 */
package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal class UnfriendApiCall(
    private val conv: DmInboxActivity.Conv,
) : suspend (String) -> ApiResult<Unit> {
    override suspend fun invoke(accessToken: String): ApiResult<Unit> = RakomApi.friendUnfriend(accessToken, conv.peerId)
}
