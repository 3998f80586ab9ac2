/*
 * Maps each preferences snapshot to its stored body theme, emitting "original" when the key is
 * absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BodyThemeFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserDataStore.KEY_BODY_THEME] ?: "original")
    }
}
