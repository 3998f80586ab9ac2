package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class UserDataStoreSpecialInlinedMap37Collector<T>(private val downstream: FlowCollector<Float>) : FlowCollector<T> {
     	override suspend fun emit(value: T) {
            val it = value as Preferences
            // Missing reads as 0.5; stored 1.4 emits 1.0 and -0.2 emits 0.0.
            downstream.emit((it[UserDataStore.KEY_VOX_SENSITIVITY] ?: 0.5f).coerceIn(0f, 1f))
        }
    }
