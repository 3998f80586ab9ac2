package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class UserDataStoreSpecialInlinedMap36Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
     	override suspend fun emit(value: T) {
            val it = value as Preferences
            // An absent key emits false, so VOX stays off until stored.
            downstream.emit(it[UserDataStore.KEY_VOX_ENABLED] ?: false)
        }
    }
