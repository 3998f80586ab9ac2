/*
 * Emits the stored Lcd color name for each preferences snapshot, or "cyan" when the key is absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LcdColorFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserDataStore.KEY_LCD_COLOR] ?: "cyan")
    }
}
