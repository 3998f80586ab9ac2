/*
 * Asks RakomApi.friendStatus for the friendship status with one peer, passing its string ApiResult
 * straight through.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun friendshipStatusResult(token: String, peerId: Int): ApiResult<String> =
    RakomApi.friendStatus(token, peerId)
