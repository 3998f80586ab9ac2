/*
 * Exposes the connect tone setting as a Boolean flow; each collect runs the preferences source
 * through a ConnectToneFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectToneFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ConnectToneFlowCollector(collector))
    }
}
