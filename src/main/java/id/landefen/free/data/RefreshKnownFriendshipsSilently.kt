package id.landefen.free.data

/** Refresh status pertemanan contact yang sudah diketahui. */
suspend fun PttManager.refreshKnownFriendshipsSilently(peers: List<Int>) {
    // Peers are refreshed one after another, each call finishing before the next; an empty list
    // does nothing.
    peers.forEach { friendshipStatus(it, silent = true) }
}
