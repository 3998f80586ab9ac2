/*
 * Maps each Preferences snapshot to an audio profile number for the downstream collector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Profil audio: 1 atau 2, default 1. */
class AudioProfileCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives 1, a stored 0 becomes 1 and a stored 5 becomes 2.
        downstream.emit((value[UserDataStore.KEY_AUDIO_PROFILE] ?: 1).coerceIn(1, 2))
    }
}
