/*
 * Stores the audio profile clamped to 1..2, so 0 becomes 1 and 5 becomes 2.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeAudioProfile(profile: Int) {
    this[UserDataStore.KEY_AUDIO_PROFILE] = profile.coerceIn(
        1, 2
    )
}
