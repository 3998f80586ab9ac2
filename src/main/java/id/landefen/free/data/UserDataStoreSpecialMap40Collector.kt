package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UserDataStoreSpecialMap40Collector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Null only when the key is missing; any stored string, even blank, goes through fromWire.
        val radio = prefs[UserDataStore.KEY_RADIO_THEME]?.let(RadioTheme::fromWire)
        // A stored radio theme decides dark mode; otherwise the legacy flag, defaulting to dark.
        downstream.emit(
            radio?.let { !it.isLight }
                ?: prefs[UserDataStore.KEY_DARK_MODE]
                ?: true
        )
    }
}
