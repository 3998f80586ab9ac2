/*
 * Writes the captured flag to the PTT toggle mode key; invoking twice rewrites the same value.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PttToggleModeEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_PTT_TOGGLE_MODE] = enabled
    }
}
