/*
 * Stores the captured end-tone file string under its preference key, replacing whatever was stored
 * before.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMeEndToneFile(private val file: String) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_ME_END_TONE_FILE] = file
    }
}
