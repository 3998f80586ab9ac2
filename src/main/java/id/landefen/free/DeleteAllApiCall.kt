package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal class DeleteAllApiCall(
) : suspend (String) -> ApiResult<Unit> {
    /**
     * Needs no peer id; p1 from dmApiCall is the only argument.
     */
    override suspend fun invoke(p1: String): ApiResult<Unit> = RakomApi.dmDeleteAllConversationsForMe(p1)
}
