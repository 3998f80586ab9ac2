/*
 * Asks RakomApi.dmHistory for this activity's peer, passing the beforeId cursor and a fixed 30.
 */
package id.landefen.free

import id.landefen.free.net.RakomApi

internal suspend fun DirectChatActivity.fetchDmHistory(tok: String, beforeId: Int) =
    RakomApi.dmHistory(tok, peerId, beforeId, 30)
