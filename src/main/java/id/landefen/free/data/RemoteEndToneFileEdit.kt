/*
 * Saves the captured string under the remote end tone file key, replacing any earlier entry.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class RemoteEndToneFileEdit(private val file: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_REMOTE_END_TONE_FILE] = file
    }
}
