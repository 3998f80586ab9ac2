package id.landefen.free.data

import kotlinx.coroutines.sync.withLock

internal suspend fun PttManager.persistLastChannel(version: Long, channel: Int) {
    // Mutex: persist lama selesai dulu sebelum persist baru cek version-nya;
    // persist yang sudah stale dilewati.
    lastChannelPersistMutex.withLock {
        // Only the latest requested version writes; an older call returns without storing.
        if (version != lastChannelPersistVersion.get()) return
        // Write errors are swallowed, so the channel may silently stay unsaved.
        try { store.setLastChannel(channel) } catch (_: Exception) { /* best-effort */ }
    }
}
