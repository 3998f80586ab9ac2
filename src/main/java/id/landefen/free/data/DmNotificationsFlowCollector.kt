/*
 * Hands each preferences snapshot to UserDataStore.dmNotificationsValue, so any default or
 * derivation is decided there, then emits that result downstream.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DmNotificationsFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: UserDataStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.dmNotificationsValue(value))
    }
}
