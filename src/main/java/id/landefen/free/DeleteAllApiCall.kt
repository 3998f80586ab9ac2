package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal class DeleteAllApiCall(
) : suspend (String) -> ApiResult<Unit> {
    /**
     * Needs no peer id; the access token from dmApiCall is the only argument.
     */
    override suspend fun invoke(accessToken: String): ApiResult<Unit> = RakomApi.dmDeleteAllConversationsForMe(accessToken)
}
