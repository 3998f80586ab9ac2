/*
 * Writes the given auto-start-radio flag into a DataStore preferences edit when invoked as a
 * suspend function.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAutoStartRadio(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_AUTO_START_RADIO] = enabled
    }
}
