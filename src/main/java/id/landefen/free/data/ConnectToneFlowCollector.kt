/*
 * Emits the stored connect tone flag for each preferences snapshot, defaulting to true when the
 * key is absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConnectToneFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserDataStore.KEY_CONNECT_TONE_ENABLED] ?: true)
    }
}
