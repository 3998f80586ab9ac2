/*
 * Emits the VOX hang time for each snapshot, defaulting to 800 ms and clamped to 300..3000.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class VoxHangMsFlowCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
     	override suspend fun emit(value: Preferences) {
            // Missing reads as 800 ms; stored 100 emits 300, stored 5000 emits 3000.
            downstream.emit(
                (value[UserDataStore.KEY_VOX_HANG_MS] ?: 800).coerceIn(300, 3000)
            )
        }
    }
