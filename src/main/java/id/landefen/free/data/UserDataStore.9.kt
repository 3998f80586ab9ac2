package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class UserDataStore(private val context: Context) {

    /**
     * These flows re-emit on every store change; the suspend getters return only the current
     * value.
     */
    val voxEnabledFlow: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_VOX_ENABLED] ?: false
    }
    /**
     * Clamped on read so an out-of-range stored value never reaches collectors; a stored 1.7 emits
     * 1.0.
     */
    val voxSensitivityFlow: Flow<Float> = context.dataStore.data.map { preferences ->
        (preferences[KEY_VOX_SENSITIVITY] ?: 0.5f).coerceIn(0f, 1f)
    }
    /**
     * Missing means 800 ms; a stored 100 reads as 300 and 5000 as 3000.
     */
    val voxHangMsFlow: Flow<Int> = context.dataStore.data.map { preferences ->
        (preferences[KEY_VOX_HANG_MS] ?: 800).coerceIn(300, 3000)
    }

    val locationModeFlow: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[KEY_LOCATION_MODE] ?: LOCATION_MODE_REAL
    }

    // PBKDF2 with SHA-256, falling back to SHA-1 where SHA-256 is unavailable.
    private fun pinHash(pin: String, salt: ByteArray): ByteArray {
        // 120,000 iterations with a 256-bit key length, so the result is 32 bytes.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return try {
            // Only the SHA-256 lookup failure is caught; if the SHA-1 lookup also fails, that
            // exception propagates.
            runCatching { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") }
                .getOrElse { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1") }
                .generateSecret(spec)
                .encoded
        } finally {
            // This runs in finally so the spec's copy of the PIN is wiped even when key derivation
            // throws.
            spec.clearPassword()
        }
    }
    // ── Voice Activated Transmission (VOX) preferences ─────────────────────

    suspend fun getVoxEnabled(): Boolean =
        context.dataStore.data.map { it[KEY_VOX_ENABLED] ?: false }.first()

    suspend fun setVoxEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_VOX_ENABLED] = enabled }

    suspend fun getVoxSensitivity(): Float =
        context.dataStore.data
            .map { (it[KEY_VOX_SENSITIVITY] ?: 0.5f).coerceIn(0f, 1f) }
            .first()

    /**
     * Clamped on write as well, so the stored value already lies in 0..1.
     */
    suspend fun setVoxSensitivity(value: Float): Preferences =
        context.dataStore.edit { it[KEY_VOX_SENSITIVITY] = value.coerceIn(0f, 1f) }

    suspend fun getVoxHangMs(): Int =
        context.dataStore.data
            .map { (it[KEY_VOX_HANG_MS] ?: 800).coerceIn(300, 3000) }
            .first()

    suspend fun setVoxHangMs(value: Int): Preferences =
        context.dataStore.edit { it[KEY_VOX_HANG_MS] = value.coerceIn(300, 3000) }

    // ── Channel preferences ──────────────────────────────────────────────────

    suspend fun getLastChannel(): Int =
        context.dataStore.data.map { it[KEY_LAST_CHANNEL] ?: -1 }.first()

    /**
     * Not clamped; -1 is what the getter returns when nothing is stored.
     */
    suspend fun setLastChannel(channel: Int): Preferences =
        context.dataStore.edit { it[KEY_LAST_CHANNEL] = channel }

    suspend fun getLocationMode(): String =
        context.dataStore.data.first()[KEY_LOCATION_MODE] ?: LOCATION_MODE_REAL

    suspend fun getManualProvince(): String =
        context.dataStore.data.first()[KEY_MANUAL_PROVINCE] ?: ""

    suspend fun getManualCity(): String =
        context.dataStore.data.first()[KEY_MANUAL_CITY] ?: ""

    /**
     * A single edit, so the mode and both names change together. The mode is stored unchecked.
     */
    suspend fun saveLocationPrivacy(mode: String, province: String, city: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_LOCATION_MODE] = mode
            preferences[KEY_MANUAL_PROVINCE] = province.trim()
            preferences[KEY_MANUAL_CITY] = city.trim()
        }
    }

    /**
     * Switches the mode to real, unlike saveRealLocationCache, which only refreshes the cached
     * names.
     */
    suspend fun saveRealLocation(location: LocationResult) {
        context.dataStore.edit { preferences ->
            preferences[KEY_LOCATION_MODE] = LOCATION_MODE_REAL
            preferences[KEY_REAL_PROVINCE] = location.province.trim()
            preferences[KEY_REAL_CITY] = location.city.trim()
            preferences[KEY_BARANGAY] = location.barangay.trim()
        }
    }

    suspend fun saveRealLocationCache(location: LocationResult) {
        context.dataStore.edit { preferences ->
            preferences[KEY_REAL_PROVINCE] = location.province.trim()
            preferences[KEY_REAL_CITY] = location.city.trim()
            preferences[KEY_BARANGAY] = location.barangay.trim()
        }
    }

    companion object {
        const val LOCATION_MODE_REAL = "real"
        private val KEY_LOCATION_MODE = stringPreferencesKey("location_mode")
        private val KEY_MANUAL_PROVINCE = stringPreferencesKey("location_manual_province")
        private val KEY_MANUAL_CITY = stringPreferencesKey("location_manual_city")
        private val KEY_VOX_ENABLED = booleanPreferencesKey("pref_vox_enabled")
        private val KEY_VOX_SENSITIVITY = floatPreferencesKey("pref_vox_sensitivity")
        private val KEY_VOX_HANG_MS = intPreferencesKey("pref_vox_hang_ms")
        private val KEY_LAST_CHANNEL = intPreferencesKey("last_channel")

        // Treats the "unknown location" placeholders as empty.
        private fun cleanLocationPart(value: String?): String =
            (value ?: "").trim().takeUnless {
                // Matching runs after trimming and ignores case, so null or either placeholder
                // yields "".
                it.equals("Tidak diketahui", ignoreCase = true) ||
                    it.equals("Lokasi tidak diketahui", ignoreCase = true)
            }.orEmpty()
    }
}
