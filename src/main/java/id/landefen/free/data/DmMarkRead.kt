package id.landefen.free.data

import id.landefen.free.net.ApiResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun dmMarkRead(peerId: Int) {
    // Serialize all read operations for this peer so concurrent calls don't each
    // compute a local copy of the map before the other has committed.
    val peerLock = PttManager.dmReadLocks.getOrPut(peerId) { Mutex() }
    peerLock.withLock {
    // `priorCount` is what we optimistically cleared. Captured BEFORE the
    // optimistic clear so a failed server call can restore the badge.
    val priorCount = PttManager._dmUnreadByPeer.value[peerId] ?: 0
    val next = PttManager._dmUnreadByPeer.value.toMutableMap()
    next.remove(peerId)
    PttManager._dmUnreadByPeer.value = next
    PttManager._dmUnreadTotal.value = next.values.sum()
    // The optimistic clear is published before the call, so the badge drops immediately.
    when (val result = PttManager.dmApiCall { dmMarkReadCall(it, peerId) }) {
        is ApiResult.Success -> {
            // Server returns the grand total and this peer's residual unread count.
            val reported = result.data
            // -1 marks a missing total; the total is then summed from the map.
            val serverTotal = reported.optInt("total_unread", -1)
            val serverPeerUnread = reported.optInt("unread_count", 0)
            val reconciled = PttManager._dmUnreadByPeer.value.toMutableMap()
            // A positive residual count overrides the optimistic removal; zero or missing keeps it
            // removed.
            if (serverPeerUnread > 0) reconciled[peerId] = serverPeerUnread
            else reconciled.remove(peerId)
            if (serverTotal >= 0) {
                PttManager.applyUnreadSnapshot(reconciled, serverTotal)
            } else {
                PttManager._dmUnreadByPeer.value = reconciled
                PttManager._dmUnreadTotal.value = reconciled.values.sum()
            }
            // Clear any DM notification for this peer.
            PttManager.dismissDmNotification(peerId)
        }
        else -> {
            if (priorCount > 0) {
                val restored = PttManager._dmUnreadByPeer.value.toMutableMap()
                val existing = restored[peerId] ?: 0
                // maxOf keeps any larger count that arrived for this peer during the failed call.
                restored[peerId] = maxOf(existing, priorCount)
                PttManager._dmUnreadByPeer.value = restored
                PttManager._dmUnreadTotal.value = restored.values.sum()
            }
        }
    }
    }
}
