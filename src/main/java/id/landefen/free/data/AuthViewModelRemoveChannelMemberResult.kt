/*
 * Removes a channel member by forwarding to RakomApi and returning its ApiResult unchanged.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

    suspend fun removeChannelMemberResult(token: String, number: Int, userId: Int): ApiResult<Unit> =
        RakomApi.removeChannelMember(token, number, userId)
