/*
 * Exposes the VOX sensitivity as a Float flow by wrapping each collector in a
 * VoxSensitivityFlowCollector that applies the default and clamp.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the VOX sensitivity, kept within 0..1. */
class VoxSensitivityFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
 	override suspend fun collect(collector: FlowCollector<Float>) {
        // Nothing is read until collect runs; each collector starts its own upstream collection.
        upstream.collect(VoxSensitivityFlowCollector(collector))
    }
}
