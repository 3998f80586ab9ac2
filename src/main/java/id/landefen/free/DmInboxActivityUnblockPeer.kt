/*
 * Unblocks a conversation's peer; PttManager.dmApiCall supplies the access token to the RakomApi
 * call and returns an ApiResult.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun DmInboxActivity.unblockPeer(c: DmInboxActivity.Conv) {
    // Success reloads the list from the server; errors only show a toast.
    when (val r = PttManager.dmApiCall { tok -> RakomApi.dmUnblock(tok, c.peerId) }) {
        is ApiResult.Success -> load(true)
        is ApiResult.Error -> toast(r.message)
    }
}
