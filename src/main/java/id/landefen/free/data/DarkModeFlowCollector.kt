/*
 * Chooses dark mode for each snapshot from two keys, and a stored KEY_RADIO_THEME always wins over
 * KEY_DARK_MODE. For example, a stored light radio theme emits false even when KEY_DARK_MODE holds
 * true, because false is not null and the elvis fallback is skipped.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DarkModeFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null only when the key is missing; any stored string, even blank, goes through fromWire.
        val radio = value[UserDataStore.KEY_RADIO_THEME]?.let(RadioTheme::fromWire)
        // A stored radio theme decides dark mode; otherwise the legacy flag, defaulting to dark.
        downstream.emit(
            radio?.let { !it.isLight }
                ?: value[UserDataStore.KEY_DARK_MODE]
                ?: true
        )
    }
}
