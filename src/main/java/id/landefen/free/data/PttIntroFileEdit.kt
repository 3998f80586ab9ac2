/*
 * Stores the captured file string under the PTT intro file key, overwriting whatever was there.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PttIntroFileEdit(private val file: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_PTT_INTRO_FILE] = file
    }
}
