/*
 * Maps each Preferences snapshot to one RadioTheme: a non-blank stored theme is decoded by
 * RadioTheme.fromWire, otherwise the dark mode flag chooses light or premium.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class RadioThemeFlowCollector(
    private val downstream: FlowCollector<RadioTheme>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val wire = value[UserDataStore.KEY_RADIO_THEME]
        // Without a stored theme, derive one from the legacy dark mode flag.
        val theme = when {
            // A blank stored theme counts as unset and falls back to the legacy flag.
            !wire.isNullOrBlank() -> RadioTheme.fromWire(wire)
            // Only an explicit false gives light; a missing flag gives premium.
            value[UserDataStore.KEY_DARK_MODE] == false -> RadioTheme.LIGHT
            else -> RadioTheme.PREMIUM
        }
        // Emits for every snapshot, even when the resulting theme is the same as the last one.
        downstream.emit(theme)
    }
}
