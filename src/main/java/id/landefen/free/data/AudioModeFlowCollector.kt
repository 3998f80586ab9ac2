/*
 * Adapter that AudioModeFlow places between the preferences flow and its collector. For each
 * snapshot it reads KEY_AUDIO_MODE, maps it through PttAudioMode.fromWire and emits the mode
 * downstream.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import id.landefen.free.audio.PttAudioMode

class AudioModeFlowCollector(
    private val downstream: FlowCollector<PttAudioMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value, null when unset, is handed straight to fromWire.
        downstream.emit(PttAudioMode.fromWire(value[UserDataStore.KEY_AUDIO_MODE]))
    }
}
