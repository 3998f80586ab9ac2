/*
 * Writes the hide-PTT-button flag into a DataStore preferences edit when invoked as a suspend
 * function.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHidePttButton(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_HIDE_PTT_BUTTON] = enabled
    }
}
