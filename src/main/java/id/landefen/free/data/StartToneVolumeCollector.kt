/*
 * Emits the start-tone volume, defaulting to 1 and clamped into 0..1, so stored 1.5 arrives as 1
 * and -0.2 as 0.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StartToneVolumeCollector(
    private val collector: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit((value[UserDataStore.KEY_START_TONE_VOLUME] ?: 1f).coerceIn(0f, 1f))
    }
}
