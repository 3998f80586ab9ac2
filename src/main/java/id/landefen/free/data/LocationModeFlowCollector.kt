/*
 * Turns each Preferences snapshot into the location-mode string and forwards it, suspending until
 * the downstream collector has processed it.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class LocationModeFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
     	override suspend fun emit(value: Preferences) {
            // Any stored string passes through unchecked; only an absent key yields "real".
            downstream.emit(value[UserDataStore.KEY_LOCATION_MODE] ?: "real")
        }
    }
