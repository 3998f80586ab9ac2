package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Wraps context.dataStore. Each setting has a flow that re-emits on every change, plus a suspend
 * getter and setter. All readers apply the same default when the key is absent.
 */
class UserDataStore(private val context: Context) {
    companion object {
        /**
         * These key strings are the names under which values are saved. Renaming one makes earlier
         * saved settings unreadable and brings back the defaults.
         */
        private val KEY_ME_END_TONE_VOLUME = floatPreferencesKey("pref_me_end_tone_volume")
        private val KEY_REMOTE_END_TONE_VOLUME = floatPreferencesKey("pref_remote_end_tone_volume")
        private val KEY_START_TONE_VOLUME = floatPreferencesKey("pref_start_tone_volume")
        private val KEY_PTT_INTRO_ENABLED = booleanPreferencesKey("pref_ptt_intro_enabled")
        private val KEY_PTT_INTRO_SEND_REMOTE = booleanPreferencesKey("pref_ptt_intro_send_remote")
        private val KEY_PTT_INTRO_FILE = stringPreferencesKey("pref_ptt_intro_file")
        private val KEY_HEADSET_PTT_TONE_VOLUME = floatPreferencesKey("pref_headset_ptt_tone_volume")
        private val KEY_ME_END_TONE_FILE = stringPreferencesKey("pref_me_end_tone_file")
        private val KEY_REMOTE_END_TONE_FILE = stringPreferencesKey("pref_remote_end_tone_file")
    }

    // PTT End Tones
    val meEndToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        (prefs[KEY_ME_END_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f) 
    }
    val remoteEndToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        (prefs[KEY_REMOTE_END_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }
    /**
     * These default file names are repeated in the matching getters. Keep the two in step, or the
     * flow and the getter will disagree when nothing is stored.
     */
    val meEndToneFileFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[KEY_ME_END_TONE_FILE] ?: "ptt_tone_16.wav" }
    val remoteEndToneFileFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[KEY_REMOTE_END_TONE_FILE] ?: "ptt_tone_15.wav" }
    
    /**
     * Takes a single snapshot of the current preferences through first(). Unlike the flows, it
     * does not keep emitting after later edits.
     */
    suspend fun getMeEndToneFile(): String {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_ME_END_TONE_FILE] ?: "ptt_tone_16.wav"
    }
    suspend fun setMeEndToneFile(file: String) = context.dataStore.edit { prefs -> prefs[KEY_ME_END_TONE_FILE] = file }

    suspend fun getRemoteEndToneFile(): String {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_REMOTE_END_TONE_FILE] ?: "ptt_tone_15.wav"
    }
    suspend fun setRemoteEndToneFile(file: String) = context.dataStore.edit { prefs -> prefs[KEY_REMOTE_END_TONE_FILE] = file }

    suspend fun getMeEndToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_ME_END_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }

    /**
     * The volume is stored as given, with no clamping. Every reader clamps to 0..1 instead, so a
     * stored 1.5 reads back as 1.0 and -0.2 as 0.0.
     */
    suspend fun setMeEndToneVolume(volume: Float) =
        context.dataStore.edit { prefs -> prefs[KEY_ME_END_TONE_VOLUME] = volume }

    suspend fun getRemoteEndToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_REMOTE_END_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }

    suspend fun setRemoteEndToneVolume(volume: Float) =
        context.dataStore.edit { prefs -> prefs[KEY_REMOTE_END_TONE_VOLUME] = volume }

    // Start Tone
    val startToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs -> 
        (prefs[KEY_START_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f) 
    }
    suspend fun getStartToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_START_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }
    suspend fun setStartToneVolume(volume: Float) =
        context.dataStore.edit { prefs -> prefs[KEY_START_TONE_VOLUME] = volume }

    // PTT Intro
    val pttIntroEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[KEY_PTT_INTRO_ENABLED] ?: true }
    /**
     * With nothing stored, the intro is enabled but not sent to the remote side.
     * pttIntroEnabledFlow defaults to true and this one to false.
     */
    val pttIntroSendRemoteFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[KEY_PTT_INTRO_SEND_REMOTE] ?: false }
    val pttIntroFileFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[KEY_PTT_INTRO_FILE] ?: "ptt_tone_17.wav" }

    suspend fun getPttIntroEnabled(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_PTT_INTRO_ENABLED] ?: true
    }

    suspend fun setPttIntroEnabled(enabled: Boolean) =
        context.dataStore.edit { prefs -> prefs[KEY_PTT_INTRO_ENABLED] = enabled }

    suspend fun getPttIntroSendRemote(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_PTT_INTRO_SEND_REMOTE] ?: false
    }

    suspend fun setPttIntroSendRemote(enabled: Boolean) =
        context.dataStore.edit { prefs -> prefs[KEY_PTT_INTRO_SEND_REMOTE] = enabled }

    suspend fun getPttIntroFile(): String {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_PTT_INTRO_FILE] ?: "ptt_tone_17.wav"
    }

    suspend fun setPttIntroFile(file: String) =
        context.dataStore.edit { prefs -> prefs[KEY_PTT_INTRO_FILE] = file }



    // Headset PTT Tone
    val headsetPttToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs -> 
        (prefs[KEY_HEADSET_PTT_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f) 
    }
    /**
     * With no value stored under this key, this returns 1.0.
     */
    suspend fun getHeadsetPttToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_HEADSET_PTT_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }

}
