/*
 * Reads the remote loudness from each Preferences snapshot and emits exactly one clamped Int per
 * snapshot, in arrival order.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class RemoteLoudnessMbFlowCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset reads as 0; stored values clamp to 0..3500, so 4000 becomes 3500.
        val mb = (value[UserDataStore.KEY_REMOTE_LOUDNESS_MB] ?: 0).coerceIn(0, 3500)
        // Repeats equal values as well, because nothing here filters duplicates.
        downstream.emit(mb)
    }
}
