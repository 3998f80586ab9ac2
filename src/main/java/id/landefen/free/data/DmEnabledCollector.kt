/*
 * Forwards each Preferences snapshot downstream as its KEY_DM_ENABLED value, or true when that key
 * is unset.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DmEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserDataStore.KEY_DM_ENABLED] ?: true)
    }
}
