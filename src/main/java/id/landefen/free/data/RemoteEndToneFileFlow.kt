/*
 * Maps each upstream Preferences snapshot to the KEY_REMOTE_END_TONE_FILE string, emitting
 * ptt_tone_15.wav when the key is absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoteEndToneFileFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Emits once per upstream snapshot without filtering, so unchanged file names are emitted
        // again.
        upstream.collect { value ->
            collector.emit(value[UserDataStore.KEY_REMOTE_END_TONE_FILE] ?: "ptt_tone_15.wav")
        }
    }
}
