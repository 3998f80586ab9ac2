/*
 * Presents the intro file name as a Flow<String>; each collect subscribes upstream through
 * PttIntroFileCollector, so repeated names still emit.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttIntroFileFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PttIntroFileCollector(collector))
    }
}
