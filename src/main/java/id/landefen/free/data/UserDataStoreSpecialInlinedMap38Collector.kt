package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class UserDataStoreSpecialInlinedMap38Collector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
     	override suspend fun emit(value: T) {
            val it = value as Preferences
            // Missing reads as 800 ms; stored 100 emits 300, stored 5000 emits 3000.
            downstream.emit(
                (it[UserDataStore.KEY_VOX_HANG_MS] ?: 800).coerceIn(300, 3000)
            )
        }
    }
