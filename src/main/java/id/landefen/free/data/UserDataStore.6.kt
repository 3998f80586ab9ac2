package id.landefen.free.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import id.landefen.free.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

enum class LcdColor(val hex: String, val displayNameRes: Int) {
    GREEN("#00C8FF", R.string.lcd_green),
    AMBER("#FFB000", R.string.lcd_amber),
    RED("#00E850", R.string.lcd_red),
    WHITE("#FFFFFF", R.string.lcd_white);

    companion object {
        fun fromName(name: String?): LcdColor {
            // An unknown or null name falls back to GREEN.
            return entries.firstOrNull { it.name == name } ?: LcdColor.GREEN
        }
    }
}

enum class BodyTheme(
    val colors: List<String>,
    val displayNameRes: Int,
    val accentHex: String
) {
    BLACK(
        listOf("#FF080808", "#FF101010", "#FF1C1C1C"),
        R.string.body_theme_black,
        "#FFB7AD9E"
    ),
    TITANIUM(
        listOf("#FFCECECE", "#FFDEDCD8", "#FFE6E4DE"),
        R.string.body_theme_titanium,
        "#FFB49A6A"
    ),
    WHITE(
        listOf("#FFE8E8E8", "#FFF0F0F0", "#FFF5F5F5"),
        R.string.body_theme_white,
        "#FF9E537D"
    ),
    RED(
        listOf("#FF6F1E0F", "#FF852512", "#FF9A2E16"),
        R.string.body_theme_red,
        "#FFC78352"
    ),
    YELLOW(
        listOf("#FF431800", "#FF542100", "#FF612C00"),
        R.string.body_theme_yellow,
        "#FF6E8D45"
    );

    companion object {
        /**
         * An unknown or null name falls back to BLACK.
         */
        fun fromName(name: String?): BodyTheme = entries.firstOrNull { it.name == name } ?: BLACK
    }
}

private data class DmPendingDraft(val localId: String, val body: String)

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

class UserDataStore(private val context: Context) {
    companion object {
        val KEY_PTT_TOGGLE_MODE = booleanPreferencesKey("pref_ptt_toggle_mode")
        val KEY_CONNECT_TONE_ENABLED = booleanPreferencesKey("pref_connect_tone_enabled")
        val KEY_DM_NOTIFICATIONS = booleanPreferencesKey("pref_dm_notifications")
        val KEY_DM_VIBRATE = booleanPreferencesKey("pref_dm_vibrate")
        val KEY_DM_SOUND = booleanPreferencesKey("pref_dm_sound")

        private const val MAX_PENDING_DRAFTS = 64
    }

    val hwPttEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_HW_PTT_ENABLED] ?: true }
    val hwPttKeycodeFlow: Flow<Int>    = context.dataStore.data.map { it[KEY_HW_PTT_KEYCODE] ?: 292 }
    val hwPttOpenAppFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_HW_PTT_OPEN_APP] ?: false }
    val keepScreenOnFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_KEEP_SCREEN_ON] ?: false }
    val keepScreenOnWhileTalkingFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_KEEP_SCREEN_ON_TALKING] ?: true
    }
    val autoStartRadioFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_START_RADIO] ?: false }
    val hidePttButtonFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_HIDE_PTT_BUTTON] ?: false }
    val hideMessageButtonFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_HIDE_MESSAGE_BUTTON] ?: false }
    /**
     * This yields the raw stored name, which may match no entry, so pass it through
     * LcdColor.fromName.
     */
    val lcdColorFlow: Flow<String> = context.dataStore.data.map { it[KEY_LCD_COLOR] ?: LcdColor.GREEN.name }
    val bodyThemeFlow: Flow<String> = context.dataStore.data.map { it[KEY_BODY_THEME] ?: BodyTheme.BLACK.name }

    val pttToggleModeFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_PTT_TOGGLE_MODE] ?: true
    }

    val connectToneEnabledFlow: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_CONNECT_TONE_ENABLED] ?: true
    }

    val dmNotificationsFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        dmNotificationsValue(prefs)
    }

    suspend fun setHeadsetPttToneVolume(volume: Float): Preferences =
        context.dataStore.edit { prefs ->
            prefs[KEY_HEADSET_PTT_TONE_VOLUME] = volume
        }

    /**
     * This default must match the one in pttToggleModeFlow.
     */
    suspend fun getPttToggleMode(): Boolean =
        context.dataStore.data.first()[KEY_PTT_TOGGLE_MODE] ?: true
    suspend fun setPttToggleMode(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_PTT_TOGGLE_MODE] = enabled }

    /**
     * This default must match the one in connectToneEnabledFlow.
     */
    suspend fun getConnectToneEnabled(): Boolean =
        context.dataStore.data.first()[KEY_CONNECT_TONE_ENABLED] ?: true
    suspend fun setConnectToneEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit { it[KEY_CONNECT_TONE_ENABLED] = enabled }

    suspend fun getDmNotificationsEnabled(): Boolean =
        dmNotificationsValue(context.dataStore.data.first())

    /**
     * The sound and vibrate keys are removed once an explicit value is written, so the fallback in
     * dmNotificationsValue no longer sees them; the explicit key would win anyway.
     */
    suspend fun setDmNotificationsEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_DM_VIBRATE)
            prefs.remove(KEY_DM_SOUND)
            prefs[KEY_DM_NOTIFICATIONS] = enabled
        }

    // Without an explicit setting, notifications are off only when both sound and vibrate are off.
    private fun dmNotificationsValue(prefs: Preferences): Boolean {
        prefs[KEY_DM_NOTIFICATIONS]?.let { return it }
        // Only two stored false values turn notifications off; a missing sound or vibrate key
        // counts as on.
        if (prefs[KEY_DM_SOUND] == false && prefs[KEY_DM_VIBRATE] == false) return false
        return true
    }

    private fun dmDraftKey(peerId: Int) = stringPreferencesKey("dm_draft_$peerId")
    private fun dmPendingDraftsKey(peerId: Int) =
        stringPreferencesKey("dm_pending_drafts_v1_$peerId")

    suspend fun saveDmDraft(peerId: Int, text: String) {
        // Peer ids of zero or below are ignored, so no key is ever built for them.
        if (peerId <= 0) return
        context.dataStore.edit { prefs ->
            val key = dmDraftKey(peerId)
            // A blank draft is removed rather than stored, so getDmDraft returns "" for it.
            if (text.isBlank()) {
                prefs.remove(key)
            } else {
                prefs[key] = text
            }
        }
    }

    suspend fun getDmDraft(peerId: Int): String {
        if (peerId <= 0) return ""
        return context.dataStore.data.first()[dmDraftKey(peerId)].orEmpty()
    }

    suspend fun clearDmDraft(peerId: Int) {
        if (peerId <= 0) return
        context.dataStore.edit { it.remove(dmDraftKey(peerId)) }
    }

    suspend fun rememberDmPendingDraft(peerId: Int, localId: String, body: String): Boolean {
        // Invalid input returns false and writes nothing.
        if (!isValidPendingDraft(peerId, localId, body)) return false
        // The read, trim and write happen inside one edit transaction, so concurrent calls for the
        // same peer cannot drop each other's entries.
        context.dataStore.edit { prefs ->
            val key = dmPendingDraftsKey(peerId)
            val pending = decodePendingDrafts(prefs[key]).toMutableList()
            // Replace an earlier entry with the same local id, then keep only the newest ones.
            pending.removeAll { it.localId == localId }
            pending += DmPendingDraft(localId, body)
            // The oldest entries are dropped from the front. For example, 64 stored entries plus
            // one new entry makes 65, so index 0 is removed. A reused localId was already taken
            // out, so it moves to the end rather than being evicted first.
            while (pending.size > MAX_PENDING_DRAFTS) {
                pending.removeAt(0)
            }
            prefs[key] = encodePendingDrafts(pending)

            val draftKey = dmDraftKey(peerId)
            // This also mirrors the body into the single draft slot, with the same blank-clears
            // rule as saveDmDraft.
            if (body.isBlank()) prefs.remove(draftKey) else prefs[draftKey] = body
        }
        return true
    }

}
