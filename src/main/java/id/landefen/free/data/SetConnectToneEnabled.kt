/*
 * Writes the connect-tone enabled flag into a DataStore preferences edit when invoked as a suspend
 * function.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetConnectToneEnabled(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_CONNECT_TONE_ENABLED] = enabled
    }
}
