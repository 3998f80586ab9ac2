/*
 * Wraps a Preferences flow so collectors receive profile numbers, leaving the per-snapshot reading
 * and clamping to AudioProfileCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Profil audio: 1 atau 2, default 1. */
class AudioProfileFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AudioProfileCollector(collector))
    }
}
