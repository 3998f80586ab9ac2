/*
 * Passes a channel rank swap straight to RakomApi and returns its ApiResult unchanged.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun swapChannelRanksResult(token: String, number: Int): ApiResult<Unit> =
        RakomApi.swapChannelRanks(token, number)
