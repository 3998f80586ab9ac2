/*
 * Writes the captured start tone volume, clamped to the range 0 to 1, into preferences.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class StartToneVolumeEdit(private val volume: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_START_TONE_VOLUME] = volume.coerceIn(0f, 1f)
    }
}
