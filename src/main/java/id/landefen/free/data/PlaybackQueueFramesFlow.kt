/*
 * Exposes the playback queue length in frames as a Flow of Int. PlaybackQueueFramesFlowCollector
 * reads and clamps the value from every snapshot of the wrapped preferences flow.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Cold flow: every collect starts a new upstream collection, emitting one Int per Preferences
 * snapshot.
 */
class PlaybackQueueFramesFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PlaybackQueueFramesFlowCollector(collector))
    }
}
