/*
 * Maps each Preferences snapshot from the upstream flow to the Bluetooth microphone setting,
 * treating an absent key as enabled.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BluetoothMicEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // One Boolean is emitted per upstream snapshot, so equal repeated values still reach the
        // collector.
        upstream.collect { value ->
            collector.emit(value[UserDataStore.KEY_BLUETOOTH_MIC_ENABLED] ?: true)
        }
    }
}
