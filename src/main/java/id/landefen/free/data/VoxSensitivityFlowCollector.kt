/*
 * Emits the VOX sensitivity for each snapshot, defaulting to 0.5 and clamped to 0..1.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class VoxSensitivityFlowCollector(private val downstream: FlowCollector<Float>) : FlowCollector<Preferences> {
     	override suspend fun emit(value: Preferences) {
            // Missing reads as 0.5; stored 1.4 emits 1.0 and -0.2 emits 0.0.
            downstream.emit((value[UserDataStore.KEY_VOX_SENSITIVITY] ?: 0.5f).coerceIn(0f, 1f))
        }
    }
