/*
 * Writes the headset PTT tone volume into a DataStore edit after clamping it, so 1.5 is stored as
 * 1.0.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHeadsetPttToneVolume(private val volume: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_HEADSET_PTT_TONE_VOLUME] = volume.coerceIn(0f, 1f)
    }
}
