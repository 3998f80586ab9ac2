package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

// Edit block that stores the audio-quality flag.
internal class SetAudioQualityHigh(private val high: Boolean) : suspend (MutablePreferences) -> Unit {
    /**
     * Overwrites any earlier value; false is written, never removed.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_AUDIO_QUALITY_HIGH] = high
    }
}
