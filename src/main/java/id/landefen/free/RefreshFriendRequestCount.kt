/*
 * Fetches friend requests through the DM API wrapper and applies request_count, treating a missing
 * value as 0 and clamping negatives to 0; errors change nothing.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun refreshFriendRequestCount() {
    val result = PttManager.dmApiCall(RakomApi::friendRequests)
    if (result is ApiResult.Success) {
        PttManager.applyFriendRequestCount(
            result.data.optInt("request_count", 0).coerceAtLeast(0)
        )
    }
}
