/*
 * Suspend transform over MutablePreferences, the shape a DataStore edit takes, that stores a VOX
 * hang time.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

/** Durasi jeda sebelum VOX berhenti (ms). */
class VoxHangMsEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Input is clamped to 300–3000, so 100 saves 300 and 5000 saves 3000.
        preferences[UserDataStore.KEY_VOX_HANG_MS] = value.coerceIn(300, 3000)
    }
}
