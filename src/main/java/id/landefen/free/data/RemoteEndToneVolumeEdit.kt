/*
 * Saves the captured volume to the remote end tone volume key when invoked.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class RemoteEndToneVolumeEdit(private val volume: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Clamped, so 1.5 is stored as 1.0 and -0.2 as 0.0.
        prefs[UserDataStore.KEY_REMOTE_END_TONE_VOLUME] = volume.coerceIn(0f, 1f)
    }
}
