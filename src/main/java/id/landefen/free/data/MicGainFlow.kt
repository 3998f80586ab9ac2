/*
 * Publishes the microphone gain setting as a Flow of Float. Each snapshot of the wrapped
 * preferences flow is converted by MicGainFlowCollector into a clamped gain.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Cold flow: every collect starts a new upstream collection, feeding each Preferences snapshot
 * through a fresh collector.
 */
class MicGainFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(MicGainFlowCollector(collector))
    }
}
