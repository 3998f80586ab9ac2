/*
 * Exposes the stereo capture preference as a Boolean flow by collecting the upstream through a
 * StereoCaptureFlowCollector built for each collection.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Cold flow: every collect starts a new upstream collection, emitting one Boolean per Preferences
 * snapshot.
 */
class StereoCaptureFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StereoCaptureFlowCollector(collector))
    }
}
