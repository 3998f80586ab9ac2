/*
 * Rejects a peer's pending request on the server. On success it records the friendship as NONE,
 * lowers the request badge, redraws the tabs and reloads the list.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun DmInboxActivity.rejectPeerRequest(c: DmInboxActivity.Conv) {
    when (val r = PttManager.dmApiCall { tok -> RakomApi.dmRejectRequest(tok, c.peerId) }) {
        is ApiResult.Success -> {
            PttManager.rememberFriendshipStatus(c.peerId, "NONE")
            // Decremented locally, clamped at zero so the tab badge never shows negative.
            requestCount = (requestCount - 1).coerceAtLeast(0)
            refreshTabs()
            load(true)
        }
        is ApiResult.Error -> toast(r.message)
    }
}
