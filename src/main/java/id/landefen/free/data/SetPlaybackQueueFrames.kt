/*
 * Saves the playback queue frame count under its preference key when invoked on mutable
 * preferences.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

// Playback queue length in frames, clamped to 4..200
internal class SetPlaybackQueueFrames(private val frames: Int) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        // Example: 2 is stored as 4, 300 as 200, and 50 is kept unchanged.
        p[UserDataStore.KEY_PLAYBACK_QUEUE_FRAMES] = frames.coerceIn(4, 200)
    }
}
