/*
 * Stores the local DM enabled flag under its key in a DataStore preferences edit.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDmEnabledLocal(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_DM_ENABLED] = enabled
    }
}
