/*
 * Turns the upstream Preferences flow into a Boolean flow by collecting it through
 * PttIntroEnabledCollector, one emission per upstream snapshot.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttIntroEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PttIntroEnabledCollector(collector))
    }
}
