/*
 * Requests the single most recent direct-message history entry with peerId through RakomApi.
 */
package id.landefen.free

import id.landefen.free.net.RakomApi

internal suspend fun DirectChatActivity.fetchBlockStatus(accessToken: String) = RakomApi.dmHistory(accessToken, peerId, limit = 1)
