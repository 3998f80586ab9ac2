package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Wraps the app's preferences DataStore. Setters return the Preferences snapshot written by their
 * edit.
 */
class UserDataStore(
    private val context: Context,
    /**
     * Dark mode setting.
     */
    val darkModeFlow: Flow<Boolean>,
    /**
     * Flow of the current [RadioTheme].
     */
    val radioThemeFlow: Flow<RadioTheme>
) {
    /**
     * Read the cached real location. Returns null when nothing usable
     * has been stored.
     */
    suspend fun getRealLocationCache(): LocationResult? {
        val prefs = context.dataStore.data.first()
        // A missing coordinate reads as 0.0, the same as a stored 0.0, so the check below cannot
        // tell them apart.
        val lat = prefs[KEY_REAL_LATITUDE] ?: 0.0
        val lng = prefs[KEY_REAL_LONGITUDE] ?: 0.0
        // Cleaning before the emptiness check makes a stored placeholder count as blank.
        val fullAddress = cleanLocationPart(prefs[KEY_REAL_FULL_ADDRESS])
        val city = cleanLocationPart(prefs[KEY_REAL_CITY])
        val province = cleanLocationPart(prefs[KEY_REAL_PROVINCE])
        // Returns null only when coordinates are both 0.0 and the three cleaned text parts are
        // blank. Country, district, village and accuracy are ignored here, so a cache holding only
        // those still reads as empty.
        if (lat == 0.0 && lng == 0.0 && fullAddress.isBlank() && city.isBlank() && province.isBlank()) {
            return null
        }
        return LocationResult(
            lat,
            lng,
            fullAddress,
            city,
            province,
            prefs[KEY_REAL_COUNTRY].orEmpty(),
            cleanLocationPart(prefs[KEY_REAL_DISTRICT]),
            cleanLocationPart(prefs[KEY_REAL_VILLAGE]),
            prefs[KEY_REAL_ACCURACY] ?: 0
        )
    }

    // ---------------------------------------------------------------------------
    // Keep screen on
    // ---------------------------------------------------------------------------

    suspend fun setKeepScreenOn(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_KEEP_SCREEN_ON] = enabled }

    suspend fun setKeepScreenOnWhileTalking(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_KEEP_SCREEN_ON_WHILE_TALKING] = enabled }

    // ---------------------------------------------------------------------------
    // Auto-start radio
    // ---------------------------------------------------------------------------

    suspend fun setAutoStartRadio(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_AUTO_START_RADIO] = enabled }

    // ---------------------------------------------------------------------------
    // LCD color theme
    // ---------------------------------------------------------------------------

    suspend fun setLcdColor(color: String): Preferences =
        context.dataStore.edit { it[KEY_LCD_COLOR] = color }

    // ---------------------------------------------------------------------------
    // Body theme
    // ---------------------------------------------------------------------------

    suspend fun setBodyTheme(theme: String): Preferences =
        context.dataStore.edit { it[KEY_BODY_THEME] = theme }

    // ---------------------------------------------------------------------------
    // PTT / Message button visibility
    // ---------------------------------------------------------------------------

    suspend fun setHidePttButton(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_HIDE_PTT_BUTTON] = enabled }

    suspend fun setHideMessageButton(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_HIDE_MESSAGE_BUTTON] = enabled }

    // One-shot reads for the hardware push-to-talk settings.
    suspend fun getHwPttEnabled(): Boolean =
        context.dataStore.data.first()[KEY_HW_PTT_ENABLED] ?: false

    suspend fun setHwPttEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_HW_PTT_ENABLED] = enabled }

    /**
     * Returns 0 when no keycode has been stored.
     */
    suspend fun getHwPttKeycode(): Int =
        context.dataStore.data.first()[KEY_HW_PTT_KEYCODE] ?: 0

    suspend fun setHwPttKeycode(keycode: Int): Preferences =
        context.dataStore.edit { it[KEY_HW_PTT_KEYCODE] = keycode }

    suspend fun setHwPttOpenApp(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_HW_PTT_OPEN_APP] = enabled }

    // ---------------------------------------------------------------------------
    // Public Messages read set
    // ---------------------------------------------------------------------------

    suspend fun getSeenPublicMessageIds(): Set<Long> {
        val raw = context.dataStore.data.first()[KEY_PUBLIC_MSG_SEEN] ?: return emptySet()
        // Entries that fail to parse as Long are skipped, so a stored empty string yields an empty
        // set.
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
    }

    suspend fun addSeenPublicMessageId(id: Long) {
        // The read and the write happen inside one edit block, so concurrent adds are applied in
        // turn and neither id is lost.
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_PUBLIC_MSG_SEEN]
                ?.split(',')?.mapNotNull { it.trim().toLongOrNull() }?.toMutableSet()
                ?: mutableSetOf()
            current.add(id)
            // The set drops duplicates and keeps insertion order. For example, "3,7" plus 7 stays
            // "3,7", and plus 9 becomes "3,7,9".
            prefs[KEY_PUBLIC_MSG_SEEN] = current.joinToString(",")
        }
    }

    // ---------------------------------------------------------------------------
    // Battery optimization prompt
    // ---------------------------------------------------------------------------

    suspend fun isBatteryPromptDismissed(): Boolean {
        return context.dataStore.data.first()[KEY_BATTERY_PROMPT_DISMISSED] ?: false
    }

    suspend fun setBatteryPromptDismissed(dismissed: Boolean) {
        context.dataStore.edit { it[KEY_BATTERY_PROMPT_DISMISSED] = dismissed }
    }

    companion object {
        /**
         * These key names are what is persisted on disk. Renaming one leaves earlier saved values
         * unread.
         */
        private val KEY_REAL_LATITUDE = doublePreferencesKey("real_location_latitude")
        private val KEY_REAL_LONGITUDE = doublePreferencesKey("real_location_longitude")
        private val KEY_REAL_FULL_ADDRESS = stringPreferencesKey("real_location_full_address")
        private val KEY_REAL_CITY = stringPreferencesKey("real_location_city")
        private val KEY_REAL_PROVINCE = stringPreferencesKey("real_location_province")
        private val KEY_REAL_COUNTRY = stringPreferencesKey("real_location_country")
        private val KEY_REAL_DISTRICT = stringPreferencesKey("real_location_district")
        private val KEY_REAL_VILLAGE = stringPreferencesKey("real_location_village")
        private val KEY_REAL_ACCURACY = intPreferencesKey("real_location_accuracy")

        // Trims the value and maps the "unknown" placeholders to an empty string.
        private fun cleanLocationPart(value: String?): String {
            // Null becomes an empty string, and the text is trimmed before it is compared with the
            // placeholders.
            val cleaned = value.orEmpty().trim()
            return if (
                cleaned.equals("Tidak diketahui", ignoreCase = true) ||
                cleaned.equals("Lokasi tidak diketahui", ignoreCase = true)
            ) {
                ""
            } else {
                cleaned
            }
        }

        // Hardware push-to-talk
        val KEY_HW_PTT_ENABLED = booleanPreferencesKey("pref_hw_ptt_enabled")
        val KEY_HW_PTT_KEYCODE = intPreferencesKey("pref_hw_ptt_keycode")

        // Battery optimization
        val KEY_BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")

        // Public Messages read set (comma-separated message IDs).
        val KEY_PUBLIC_MSG_SEEN = stringPreferencesKey("public_messages_seen_ids")
    }
}
