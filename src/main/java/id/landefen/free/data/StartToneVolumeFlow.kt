/*
 * Exposes the clamped start-tone volume as a Flow<Float>; every collect runs the upstream
 * Preferences flow through StartToneVolumeCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StartToneVolumeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(StartToneVolumeCollector(collector))
    }
}
