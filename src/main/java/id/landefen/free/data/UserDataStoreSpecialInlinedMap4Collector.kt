package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class UserDataStoreSpecialInlinedMap4Collector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
     	override suspend fun emit(value: T) {
            // T is unchecked; a value that isn't Preferences throws ClassCastException here.
            val it = value as Preferences
            downstream.emit(it[UserDataStore.KEY_VERIFY_OTP_EMAIL] ?: "")
        }
    }
