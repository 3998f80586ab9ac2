/*
 * Emits the VOX enabled flag once per Preferences snapshot, repeating equal values, with false
 * while the key is missing.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class VoxEnabledFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
     	override suspend fun emit(value: Preferences) {
            // An absent key emits false, so VOX stays off until stored.
            downstream.emit(value[UserDataStore.KEY_VOX_ENABLED] ?: false)
        }
    }
