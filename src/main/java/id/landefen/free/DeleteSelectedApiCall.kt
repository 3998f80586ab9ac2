/*
 * Deletes the conversation with peerId for the current user only, using the access token passed
 * in.
 */
package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal class DeleteSelectedApiCall(
    private val peerId: Int,
) : suspend (String) -> ApiResult<Unit> {
    override suspend fun invoke(accessToken: String): ApiResult<Unit> = RakomApi.dmDeleteConversationForMe(accessToken, peerId)
}
