package id.landefen.free

import id.landefen.free.net.RakomApi

/**
 * Fetches at most one history entry for peerId, keeping the request small.
 */
internal suspend fun DirectChatActivity.refreshBlockStatusRes(it: String) = RakomApi.dmHistory(it, peerId, limit = 1)
