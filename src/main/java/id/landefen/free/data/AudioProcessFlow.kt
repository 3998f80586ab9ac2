/*
 * Exposes a Preferences flow as a Boolean flow: each collect wraps the caller's collector in
 * AudioProcessCollector, which maps every snapshot.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Audio Processing enabled? (default false) */
class AudioProcessFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AudioProcessCollector(collector))
    }
}
