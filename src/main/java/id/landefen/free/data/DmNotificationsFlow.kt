/*
 * Exposes the Dm notifications setting as a Boolean flow; unlike the other setting flows, it also
 * hands the UserDataStore to its collector, which computes the value.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DmNotificationsFlow(
    private val source: Flow<Preferences>,
    private val store: UserDataStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DmNotificationsFlowCollector(collector, store))
    }
}
