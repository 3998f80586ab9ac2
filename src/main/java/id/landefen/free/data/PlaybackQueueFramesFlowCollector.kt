/*
 * Turns each Preferences snapshot into a playback queue size by reading KEY_PLAYBACK_QUEUE_FRAMES,
 * applying a default and a clamp, and emitting the result to the wrapped collector.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class PlaybackQueueFramesFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing key reads as 15; values clamp to 4..200, so 1 gives 4, 500 gives 200.
        val queueFrames = value[UserDataStore.KEY_PLAYBACK_QUEUE_FRAMES] ?: 15
        collector.emit(queueFrames.coerceIn(4, 200))
    }
}
