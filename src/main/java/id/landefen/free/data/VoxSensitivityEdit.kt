/*
 * Suspend transform that writes the VOX sensitivity into MutablePreferences.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

/** 0.0 – 1.0 */
class VoxSensitivityEdit(private val value: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Out-of-range input is clamped, so -0.2 saves 0 and 1.5 saves 1.
        preferences[UserDataStore.KEY_VOX_SENSITIVITY] = value.coerceIn(0f, 1f)
    }
}
