/*
 * Writes the captured flag to the VOX enabled key each time the edit runs.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class VoxEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_VOX_ENABLED] = enabled
    }
}
