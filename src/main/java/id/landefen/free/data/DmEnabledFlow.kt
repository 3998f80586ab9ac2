/*
 * Exposes the DM flag as a Flow<Boolean>: every collect starts a fresh upstream collection wrapped
 * in DmEnabledCollector, with no dedup.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DmEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DmEnabledCollector(collector))
    }
}
