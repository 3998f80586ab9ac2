/*
 * Exposes the stored VOX enabled flag as a Boolean flow by wrapping each collector in a
 * VoxEnabledFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the VOX enabled flag. */
class VoxEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
 	override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every upstream Preferences emission maps to exactly one Boolean, in arrival order.
        upstream.collect(VoxEnabledFlowCollector(collector))
    }
}
