/*
 * Emits the Ptt toggle mode flag for each preferences snapshot, defaulting to true when the key is
 * absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PttToggleFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserDataStore.KEY_PTT_TOGGLE_MODE] ?: true)
    }
}
