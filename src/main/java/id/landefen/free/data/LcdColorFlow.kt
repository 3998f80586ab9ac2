/*
 * Exposes the Lcd color setting as a string flow by routing each collection of the preferences
 * source through an LcdColorFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LcdColorFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LcdColorFlowCollector(collector))
    }
}
