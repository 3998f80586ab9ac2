/*
 * Turns a Preferences flow into a Boolean flow by handing each collector to
 * AudioQualityHighCollector, which pulls out the flag per snapshot.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Audio HQ enabled? (default false) */
class AudioQualityHighFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AudioQualityHighCollector(collector))
    }
}
