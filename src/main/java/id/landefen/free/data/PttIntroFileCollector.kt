/*
 * Emits the stored KEY_PTT_INTRO_FILE name for each Preferences snapshot, falling back to
 * "ptt_tone_17.wav" when none is saved.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PttIntroFileCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserDataStore.KEY_PTT_INTRO_FILE] ?: "ptt_tone_17.wav")
    }
}
