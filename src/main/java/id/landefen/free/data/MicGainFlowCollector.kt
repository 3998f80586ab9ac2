/*
 * Reads KEY_MIC_GAIN from each snapshot and clamps it to 1.0 through 5.0 before emitting, so a
 * stored 7.5 reaches downstream as 5.0.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MicGainFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset means 1.0; values clamp to 1.0..5.0, so 0.5 becomes 1.0.
        val gain = (value[UserDataStore.KEY_MIC_GAIN] ?: 1.0f).coerceIn(1.0f, 5.0f)
        downstream.emit(gain)
    }
}
