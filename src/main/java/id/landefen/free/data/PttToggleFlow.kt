/*
 * Exposes the Ptt toggle mode setting as a Boolean flow, routing each collection of the
 * preferences source through PttToggleFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttToggleFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PttToggleFlowCollector(collector))
    }
}
