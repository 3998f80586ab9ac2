/*
 * Maps each upstream Preferences snapshot to the KEY_REMOTE_END_TONE_VOLUME float, defaulting to 1
 * when the key is absent.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoteEndToneVolumeFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    /**
     * Values are clamped to 0..1, so a stored 2.5 emits 1.0 and -1 emits 0.0.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { value ->
            collector.emit((value[UserDataStore.KEY_REMOTE_END_TONE_VOLUME] ?: 1f).coerceIn(0f, 1f))
        }
    }
}
