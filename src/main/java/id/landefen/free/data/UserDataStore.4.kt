package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Every Flow below pairs with a one-shot getter that uses the same default and range, so the two
 * must be changed together or observers and one-shot reads will disagree.
 */
class UserDataStore(private val context: Context) {

    /**
     * The key strings are what is persisted on disk, so renaming one drops the value users already
     * saved under it.
     */
    companion object {
        // Keys untuk user preferences
        private val KEY_REMOTE_LOUDNESS_MB = intPreferencesKey("pref_remote_loudness_mb")
        private val KEY_MIC_GAIN = floatPreferencesKey(
            "pref_mic_gain"
        )
        private val KEY_PLAYBACK_QUEUE_FRAMES = intPreferencesKey("pref_playback_queue_frames")
        private val KEY_STEREO_CAPTURE = booleanPreferencesKey("pref_stereo_capture")
        private val KEY_AUDIO_PROFILE = intPreferencesKey("pref_audio_profile")
        private val KEY_AUDIO_PROCESS = booleanPreferencesKey("pref_audio_process")
        private val KEY_AUDIO_QUALITY_HIGH = booleanPreferencesKey("pref_audio_quality_high")
        private val KEY_BLUETOOTH_MIC_ENABLED = booleanPreferencesKey("pref_bluetooth_mic_enabled")

        // Keys untuk banner cache
        private val KEY_BANNER_VERSION = intPreferencesKey("cache_banner_version")
        private val KEY_BANNER_URLS = stringPreferencesKey("cache_banner_urls") // newline-separated list
    }

    /**
     * The stored value is clamped on read, so anything outside 0..3500 is reported at the nearer
     * bound.
     */
    val remoteLoudnessMbFlow: Flow<Int> = context.dataStore.data.map {
        (it[KEY_REMOTE_LOUDNESS_MB] ?: 0).coerceIn(0, 3500)
    }

    val micGainFlow: Flow<Float> = context.dataStore.data.map {
        (it[KEY_MIC_GAIN] ?: 1.0f).coerceIn(1.0f, 5.0f)
    }

    val playbackQueueFramesFlow: Flow<Int> = context.dataStore.data.map {
        (it[KEY_PLAYBACK_QUEUE_FRAMES] ?: 15).coerceIn(4, 200)
    }

    val stereoCaptureFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_STEREO_CAPTURE] ?: false
    }

    val audioProfileFlow: Flow<Int> = context.dataStore.data.map {
        (it[KEY_AUDIO_PROFILE] ?: 1).coerceIn(1, 2)
    }

    val audioProcessFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_AUDIO_PROCESS] ?: false
    }

    val audioQualityHighFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_AUDIO_QUALITY_HIGH] ?: false
    }

    /**
     * Unlike the other flags, this one defaults to true when nothing is stored.
     */
    val useBluetoothMicFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_BLUETOOTH_MIC_ENABLED] ?: true
    }

    // --- Banner Cache ---

    /** Returns the cached banner version (-1 if none) and its non-blank URLs. */
    suspend fun getBannerCache(): Pair<Int, List<String>> {
        // A single snapshot keeps the version and the URLs from the same read.
        val prefs = context.dataStore.data.first()
        val version = prefs[KEY_BANNER_VERSION] ?: -1
        // The URLs are stored as one newline-joined string, so a URL that itself contains a
        // newline would come back split into pieces.
        val urls = prefs[KEY_BANNER_URLS]?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
        return version to urls
    }

    // --- User Preferences ---

    suspend fun getRemoteLoudnessMb(): Int {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_REMOTE_LOUDNESS_MB] ?: 0).coerceIn(0, 3500)
    }

    suspend fun getMicGain(): Float {
        val prefs = context.dataStore.data.first()
        val raw = prefs[KEY_MIC_GAIN] ?: 1.0f
        return raw.coerceIn(1.0f, 5.0f)
    }

    /**
     * The gain is clamped before it is stored, so 7.5 is saved as 5.0 and 0.5 as 1.0.
     */
    suspend fun setMicGain(gain: Float): Preferences =
        context.dataStore.edit { it[KEY_MIC_GAIN] = gain.coerceIn(1.0f, 5.0f) }

    suspend fun getPlaybackQueueFrames(): Int {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_PLAYBACK_QUEUE_FRAMES] ?: 15).coerceIn(4, 200)
    }

    /**
     * The frame count is clamped before it is stored, so 2 is saved as 4 and 500 as 200.
     */
    suspend fun setPlaybackQueueFrames(frames: Int): Preferences =
        context.dataStore.edit { it[KEY_PLAYBACK_QUEUE_FRAMES] = frames.coerceIn(4, 200) }

    suspend fun getStereoCapture(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_STEREO_CAPTURE] ?: false
    }

    suspend fun setStereoCapture(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_STEREO_CAPTURE] = enabled }

    suspend fun getAudioProfile(): Int {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_AUDIO_PROFILE] ?: 1).coerceIn(1, 2)
    }

    /**
     * Only profiles 1 and 2 exist, so 0 is saved as 1 and 3 as 2.
     */
    suspend fun setAudioProfile(profile: Int): Preferences =
        context.dataStore.edit { it[KEY_AUDIO_PROFILE] = profile.coerceIn(1, 2) }

    suspend fun getAudioProcess(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_AUDIO_PROCESS] ?: false
    }

    suspend fun setAudioProcess(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_AUDIO_PROCESS] = enabled }

    suspend fun getAudioQualityHigh(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_AUDIO_QUALITY_HIGH] ?: false
    }

    suspend fun setAudioQualityHigh(high: Boolean): Preferences =
        context.dataStore.edit { it[KEY_AUDIO_QUALITY_HIGH] = high }

    suspend fun getUseBluetoothMic(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_BLUETOOTH_MIC_ENABLED] ?: true // Default True
    }

    suspend fun setUseBluetoothMic(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_BLUETOOTH_MIC_ENABLED] = enabled }

}
