/*
 * Maps each upstream Preferences snapshot to the KEY_ME_END_TONE_VOLUME float, defaulting to 1
 * when the key is absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MeEndToneVolumeFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    /**
     * Stored values outside 0..1 are clamped, so 1.7 emits 1.0 and -0.2 emits 0.0.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { value ->
            collector.emit((value[UserDataStore.KEY_ME_END_TONE_VOLUME] ?: 1f).coerceIn(0f, 1f))
        }
    }
}
