/*
 * Derives the dark-mode flag from stored preferences. Each collect subscribes to upstream anew and
 * routes its snapshots through a fresh DarkModeFlowCollector, which applies the radio-theme rule
 * and then the legacy flag.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Turns each preferences snapshot into a dark-mode flag, emitting once per snapshot.
 */
class DarkModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DarkModeFlowCollector(collector))
    }
}
