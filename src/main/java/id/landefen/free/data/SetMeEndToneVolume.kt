/*
 * Saves the end-tone volume clamped to 0..1, so 1.4 is stored as 1.0 and -0.2 as 0.0.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMeEndToneVolume(private val volume: Float) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_ME_END_TONE_VOLUME] = volume.coerceIn(0f, 1f)
    }
}
