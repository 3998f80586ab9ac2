/*
 * Saves the mic gain clamped to 1..5, so 0.5 is stored as 1.0 and 7.0 as 5.0.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMicGain(private val gain: Float) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_MIC_GAIN] = gain.coerceIn(1.0f, 5.0f)
    }
}
