/*
 * Writes the hide-message-button flag into a DataStore preferences edit when invoked as a suspend
 * function.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHideMessageButton(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_HIDE_MESSAGE_BUTTON] = enabled
    }
}
