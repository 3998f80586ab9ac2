/*
 * Exposes the VOX hang time as an Int flow by wrapping each collector in a VoxHangMsFlowCollector
 * that applies the default and clamp.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the VOX hang time in milliseconds, kept within 300..3000. */
class VoxHangMsFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
 	override suspend fun collect(collector: FlowCollector<Int>) {
        // Upstream errors and cancellation pass straight through; this class adds no catching or
        // buffering.
        upstream.collect(VoxHangMsFlowCollector(collector))
    }
}
