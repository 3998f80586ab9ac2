/*
 * Exposes the stored location mode as a Flow of String. It wraps the Preferences flow and passes
 * each snapshot to LocationModeFlowCollector, which does the key lookup and applies the default.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the location mode, defaulting to "real". */
class LocationModeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
 	override suspend fun collect(collector: FlowCollector<String>) {
        // Emits one String per upstream Preferences snapshot, in the same order it arrives.
        upstream.collect(LocationModeFlowCollector(collector))
    }
}
