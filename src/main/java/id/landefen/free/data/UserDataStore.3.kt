package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import id.landefen.free.audio.PttAudioMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate keeps one DataStore instance for the "user_prefs" file; every member of
 * this class reads and writes that same file.
 */
val Context.dataStore by preferencesDataStore(name = "user_prefs")

/**
 * Implementasi DataStore konkret untuk menyimpan data user profil di Kotlin.
 */
class UserDataStore(private val context: Context) {

    companion object {
        private val KEY_NAME = stringPreferencesKey("user_name")
        private val KEY_EMAIL = stringPreferencesKey("user_email")
        private val KEY_ROLE = stringPreferencesKey("user_role")
        private val KEY_BIO = stringPreferencesKey("user_bio")
        private val KEY_AVATAR_PATH = stringPreferencesKey("user_avatar_path")
        private val KEY_ANDROID_ID = stringPreferencesKey("device_android_id")
        private val KEY_ANDROID_VERSION = stringPreferencesKey("device_android_version")
        private val KEY_BRAND = stringPreferencesKey("device_brand")
        private val KEY_MODEL = stringPreferencesKey("device_model")
        private val KEY_LATITUDE = doublePreferencesKey("location_latitude")
        private val KEY_LONGITUDE = doublePreferencesKey("location_longitude")
        private val KEY_FULL_ADDRESS = stringPreferencesKey("location_full_address")
        private val KEY_CITY = stringPreferencesKey("location_city")
        private val KEY_PROVINCE = stringPreferencesKey("location_province")
        private val KEY_COUNTRY = stringPreferencesKey("location_country")
        private val KEY_AUDIO_MODE = stringPreferencesKey("pref_audio_mode")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("session_refresh_token")
        private val KEY_DM_ENABLED = booleanPreferencesKey("user_dm_enabled")
        private val KEY_VERIFY_OTP_SENT_AT = longPreferencesKey("verify_otp_sent_at")
        /**
         * Matches the two placeholder texts case-insensitively after trimming, so they read back
         * as "" the same as a missing value.
         */
        private fun cleanLocationPart(value: String?): String {
            val clean = value.orEmpty().trim()
            return if (clean.equals("Tidak diketahui", true) || clean.equals("Lokasi tidak diketahui", true)) "" else clean
        }

    }

    suspend fun getDmEnabled(): Boolean {
        val preferences = context.dataStore.data.first()
        // An unset value counts as enabled.
        return preferences[KEY_DM_ENABLED] ?: true // default aktif
    }

    suspend fun setDmEnabledLocal(enabled: Boolean) = context.dataStore.edit { preferences ->
        preferences[KEY_DM_ENABLED] = enabled
    }

    // 0L means no send time has been stored.
    val verifyOtpSentAtFlow: Flow<Long> = context.dataStore.data.map { it[KEY_VERIFY_OTP_SENT_AT] ?: 0L }

    suspend fun getVerifyOtpSentAt(): Long {
        val preferences = context.dataStore.data.first()
        return preferences[KEY_VERIFY_OTP_SENT_AT] ?: 0L
    }

    suspend fun setVerifyOtpSentAt(timestamp: Long) = context.dataStore.edit { preferences ->
        preferences[KEY_VERIFY_OTP_SENT_AT] = timestamp
    }


    // The key is built inline here and in setVerifyOtpEmail, so both names must stay identical.
    val verifyOtpEmailFlow: Flow<String> = context.dataStore.data.map { it[stringPreferencesKey("verify_otp_email")].orEmpty() }

    suspend fun setVerifyOtpEmail(email: String) = context.dataStore.edit { preferences ->
        preferences[stringPreferencesKey("verify_otp_email")] = email
    }


    suspend fun isLoggedIn(): Boolean {
        val preferences = context.dataStore.data.first()
        // Dianggap login bila refresh token tersimpan dan tidak kosong
        return !preferences[KEY_REFRESH_TOKEN].isNullOrBlank()
    }

    suspend fun getUserProfile(): UserProfile? {
        val preferences = context.dataStore.data.first()
        // The email is the marker for a stored profile: with no email this returns null even if
        // other fields are present.
        val email = preferences[KEY_EMAIL] ?: return null

        return UserProfile(
            name = preferences[KEY_NAME] ?: "",
            email = email,
            role = preferences[KEY_ROLE] ?: "user",
            bio = preferences[KEY_BIO] ?: "",
            androidId = preferences[KEY_ANDROID_ID] ?: "",
            androidVersion = preferences[KEY_ANDROID_VERSION] ?: "",
            brand = preferences[KEY_BRAND] ?: "",
            model = preferences[KEY_MODEL] ?: "",
            latitude = preferences[KEY_LATITUDE] ?: 0.0,
            longitude = preferences[KEY_LONGITUDE] ?: 0.0,
            fullAddress = cleanLocationPart(preferences[KEY_FULL_ADDRESS]),
            city = cleanLocationPart(preferences[KEY_CITY]),
            province = cleanLocationPart(preferences[KEY_PROVINCE]),
            country = preferences[KEY_COUNTRY] ?: "",
            avatarPath = preferences[KEY_AVATAR_PATH] ?: ""
        )
    }

    /**
     * Cek apakah ada data akun (email) tersimpan
     * Berbeda dengan isLoggedIn, ini hanya cek apakah ada data akun
     */
    suspend fun hasAccount(): Boolean {
        val preferences = context.dataStore.data.first()
        return preferences[KEY_EMAIL] != null
    }

    /**
     * Get saved user name
     */
    suspend fun getSavedName(): String {
        val preferences = context.dataStore.data.first()
        return preferences[KEY_NAME] ?: ""
    }

    suspend fun clear() {
        // Wipes every key in "user_prefs", including the dark mode, radio theme, audio mode and
        // banner cache, not just the account data.
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
    }

    // Only the refresh token is removed, so isLoggedIn turns false while hasAccount and
    // getUserProfile still see the stored email and profile.
    suspend fun clearSession() {
        context.dataStore.edit { preferences ->
            preferences.remove(KEY_REFRESH_TOKEN)
        }
    }

    suspend fun saveDarkMode(isDark: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("dark_mode")] = isDark
        }
    }

    // Simpan tema radio.
    suspend fun saveRadioTheme(theme: RadioTheme) {
        context.dataStore.edit { preferences ->
            preferences[stringPreferencesKey("radio_theme")] = theme.name
        }
    }

    // Mode audio PTT, disimpan lokal.
    suspend fun saveAudioMode(mode: PttAudioMode) {
        context.dataStore.edit { preferences -> preferences[KEY_AUDIO_MODE] = mode.wire }
    }

    val audioModeFlow: Flow<PttAudioMode> = context.dataStore.data.map {
        // fromWire receives null when no mode has been saved.
        PttAudioMode.fromWire(it[KEY_AUDIO_MODE])
    }

    suspend fun getAudioMode(): PttAudioMode {
        val preferences = context.dataStore.data.first()
        return PttAudioMode.fromWire(preferences[KEY_AUDIO_MODE])
    }

    suspend fun saveRemoteLoudnessMb(mb: Int) {
        context.dataStore.edit { preferences ->
            preferences[stringPreferencesKey("remote_loudness_mb")] = mb.toString()
        }
    }

    /** Cache banner: versi dan daftar url. */
    suspend fun saveBannerCache(version: Int, urls: List<String>) {
        context.dataStore.edit { preferences ->
            preferences[stringPreferencesKey("banner_version")] = version.toString()
            // Commas inside each URL become "%2C" so the joined string can be split on "," again;
            // e.g. ["a,b", "c"] is stored as "a%2Cb,c". An empty list stores "".
            preferences[stringPreferencesKey("banner_urls_json")] = urls.joinToString(",") { it.replace(",", "%2C") }
        }
    }

}
