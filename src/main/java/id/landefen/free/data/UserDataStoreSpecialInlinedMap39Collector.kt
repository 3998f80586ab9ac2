package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class UserDataStoreSpecialInlinedMap39Collector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
     	override suspend fun emit(value: T) {
            val it = value as Preferences
            // Any stored string passes through unchecked; only an absent key yields "real".
            downstream.emit(it[UserDataStore.KEY_LOCATION_MODE] ?: "real")
        }
    }
