/*
 * Maps each Preferences snapshot to its KEY_PTT_INTRO_ENABLED value and emits it, using true when
 * the key is missing.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PttIntroEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserDataStore.KEY_PTT_INTRO_ENABLED] ?: true)
    }
}
