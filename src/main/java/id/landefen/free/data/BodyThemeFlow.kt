/*
 * Turns a preferences flow into a body theme flow; each collect starts one collection of the
 * source through BodyThemeFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BodyThemeFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(BodyThemeFlowCollector(collector))
    }
}
