/*
 * Maps each upstream Preferences snapshot to the KEY_ME_END_TONE_FILE string, emitting
 * ptt_tone_16.wav when the key is absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MeEndToneFileFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each call subscribes to upstream afresh, so nothing is read until a collector starts.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { value ->
            collector.emit(value[UserDataStore.KEY_ME_END_TONE_FILE] ?: "ptt_tone_16.wav")
        }
    }
}
