/*
 * Turns each Preferences snapshot into the audio-processing flag and passes it to the downstream
 * collector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Audio Processing enabled? (default false) */
class AudioProcessCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits false.
        downstream.emit(value[UserDataStore.KEY_AUDIO_PROCESS] ?: false)
    }
}
