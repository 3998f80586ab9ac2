package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import id.landefen.free.audio.PttAudioMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable

/**
 * This is a top-level delegate, so every UserDataStore shares one DataStore for "user_prefs".
 * DataStore allows only one active instance per file, so this file must not be opened through
 * another delegate.
 */
private val Context.dataStore by preferencesDataStore(name = "user_prefs")

@Serializable
data class CachedBanner(
    val imageUrl: String,
    val action: String,
    val offset: Int? = null
)

class UserDataStore(private val context: Context) {

    companion object {
        private const val MAX_DM_PENDING_BODY_CHARS = 16384
        private const val MAX_DM_PENDING_DRAFTS_PER_PEER = 64
        private const val MAX_DM_PENDING_LOCAL_ID_CHARS = 160

        /**
         * The key strings are the on-disk names. Renaming one makes its stored value unreadable,
         * and the getter falls back to its default or null.
         */
        private val KEY_NAME = stringPreferencesKey("user_name")
        private val KEY_EMAIL = stringPreferencesKey("user_email")
        private val KEY_ROLE = stringPreferencesKey("user_role")
        private val KEY_CUSTOM_ID_EXPIRE = stringPreferencesKey("user_custom_id_expire")
        private val KEY_CUSTOM_ID_ACTIVE = booleanPreferencesKey("user_custom_id_active")
        private val KEY_DM_CAN_SEND = booleanPreferencesKey("user_dm_can_send")
        private val KEY_DM_TRIAL_STATE = stringPreferencesKey("user_dm_trial_state")
        private val KEY_DM_TRIAL_EXPIRE = stringPreferencesKey("user_dm_trial_expire")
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
        private val KEY_REAL_LATITUDE = doublePreferencesKey("real_location_latitude")
        private val KEY_REAL_LONGITUDE = doublePreferencesKey("real_location_longitude")
        private val KEY_REAL_FULL_ADDRESS = stringPreferencesKey("real_location_full_address")
        private val KEY_REAL_CITY = stringPreferencesKey("real_location_city")
        private val KEY_REAL_PROVINCE = stringPreferencesKey("real_location_province")
        private val KEY_REAL_COUNTRY = stringPreferencesKey("real_location_country")
        private val KEY_REAL_DISTRICT = stringPreferencesKey("real_location_district")
        private val KEY_REAL_VILLAGE = stringPreferencesKey("real_location_village")
        private val KEY_REAL_ACCURACY = intPreferencesKey("real_location_accuracy")
        private val KEY_LOCATION_MODE = stringPreferencesKey("location_mode")
        private val KEY_MANUAL_PROVINCE = stringPreferencesKey("location_manual_province")
        private val KEY_MANUAL_CITY = stringPreferencesKey("location_manual_city")
        private val KEY_DARK_MODE = booleanPreferencesKey("pref_dark_mode")
        private val KEY_RADIO_THEME = stringPreferencesKey("pref_radio_theme")
        private val KEY_AUDIO_MODE = stringPreferencesKey("pref_audio_mode")
        private val KEY_REMOTE_LOUDNESS_MB = intPreferencesKey("pref_remote_loudness_mb")
        private val KEY_MIC_GAIN = floatPreferencesKey("pref_mic_gain")
        private val KEY_PLAYBACK_QUEUE_FRAMES = intPreferencesKey("pref_playback_queue_frames")
        private val KEY_STEREO_CAPTURE = booleanPreferencesKey("pref_stereo_capture")
        private val KEY_AUDIO_PROFILE = intPreferencesKey("pref_audio_profile")
        private val KEY_AUDIO_PROCESS = booleanPreferencesKey("pref_audio_process")
        private val KEY_AUDIO_QUALITY_HIGH = booleanPreferencesKey("pref_audio_quality_high")
        private val KEY_BLUETOOTH_MIC_ENABLED = booleanPreferencesKey("pref_bluetooth_mic_enabled")
        private val KEY_ME_END_TONE_VOLUME = floatPreferencesKey("pref_me_end_tone_volume")
        private val KEY_BANNER_VERSION = intPreferencesKey("cache_banner_version")
        private val KEY_BANNER_URLS = stringPreferencesKey("cache_banner_urls")
        private val KEY_REMOTE_END_TONE_VOLUME = floatPreferencesKey("pref_remote_end_tone_volume")
        private val KEY_START_TONE_VOLUME = floatPreferencesKey("pref_start_tone_volume")
        private val KEY_PTT_INTRO_ENABLED = booleanPreferencesKey("pref_ptt_intro_enabled")
        private val KEY_PTT_INTRO_SEND_REMOTE = booleanPreferencesKey("pref_ptt_intro_send_remote")
        private val KEY_PTT_INTRO_FILE = stringPreferencesKey("pref_ptt_intro_file")
        private val KEY_HEADSET_PTT_TONE_VOLUME = floatPreferencesKey("pref_headset_ptt_tone_volume")
        private val KEY_HW_PTT_ENABLED = booleanPreferencesKey("pref_hw_ptt_enabled")
        private val KEY_HW_PTT_KEYCODE = intPreferencesKey("pref_hw_ptt_keycode")
        private val KEY_HW_PTT_OPEN_APP = booleanPreferencesKey("pref_hw_ptt_open_app")
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("session_access_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("session_refresh_token")
        private val KEY_WS_TOKEN = stringPreferencesKey("session_ws_token")
        private val KEY_IS_VERIFIED = booleanPreferencesKey("session_is_verified")
        private val KEY_DM_ENABLED = booleanPreferencesKey("user_dm_enabled")
        private val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("pref_keep_screen_on")
        private val KEY_KEEP_SCREEN_ON_WHILE_TALKING = booleanPreferencesKey("pref_keep_screen_on_while_talking")
        private val KEY_AUTO_START_RADIO = booleanPreferencesKey("pref_auto_start_radio")
        private val KEY_HIDE_PTT_BUTTON = booleanPreferencesKey("pref_hide_ptt_button")
        private val KEY_HIDE_MESSAGE_BUTTON = booleanPreferencesKey("pref_hide_message_button")
        private val KEY_PTT_TOGGLE_MODE = booleanPreferencesKey("pref_ptt_toggle_mode")
        private val KEY_CONNECT_TONE_ENABLED = booleanPreferencesKey("pref_connect_tone_enabled")
        private val KEY_DM_NOTIFICATIONS = booleanPreferencesKey("pref_dm_notifications")
        private val KEY_DM_VIBRATE = booleanPreferencesKey("pref_dm_vibrate")
        private val KEY_DM_SOUND = booleanPreferencesKey("pref_dm_sound")
        /**
         * The hash and salt are only meaningful as a pair, so they are read and replaced together.
         * Changing the "_v1" names leaves any stored PIN unreadable.
         */
        private val KEY_DM_PIN_HASH = stringPreferencesKey("dm_pin_hash_v1")
        private val KEY_DM_PIN_SALT = stringPreferencesKey("dm_pin_salt_v1")
        private val KEY_DM_PIN_FAILURES = intPreferencesKey("dm_pin_failures")
        private val KEY_DM_PIN_LOCK_UNTIL = longPreferencesKey("dm_pin_lock_until")
        private val KEY_BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")
        private val KEY_VOX_ENABLED = booleanPreferencesKey("pref_vox_enabled")
        private val KEY_VOX_SENSITIVITY = floatPreferencesKey("pref_vox_sensitivity")
        private val KEY_VOX_HANG_MS = intPreferencesKey("pref_vox_hang_ms")
        private val KEY_LAST_CHANNEL = intPreferencesKey("last_channel")
        private val KEY_LCD_COLOR = stringPreferencesKey("pref_lcd_color")
        private val KEY_BODY_THEME = stringPreferencesKey("pref_body_theme")
        private val KEY_ME_END_TONE_FILE = stringPreferencesKey("pref_me_end_tone_file")
        private val KEY_REMOTE_END_TONE_FILE = stringPreferencesKey("pref_remote_end_tone_file")
        private val KEY_VERIFY_OTP_SENT_AT = longPreferencesKey("verify_otp_sent_at")
        private val KEY_VERIFY_OTP_EMAIL = stringPreferencesKey("verify_otp_email")
        private val KEY_PUBLIC_MSG_SEEN = stringPreferencesKey("public_messages_seen_ids")

        // Placeholder lokasi ("tidak diketahui") dianggap kosong.
        internal fun cleanLocationPart(value: String?): String {
            // A null input gives "". The text is trimmed before the placeholder comparison, which
            // ignores case, so " tidak diketahui " also returns "".
            val text = (value ?: "").trim()
            return if (!text.equals("Tidak diketahui", ignoreCase = true) &&
                !text.equals("Lokasi tidak diketahui", ignoreCase = true)
            ) text else ""
        }
    }

    val name: Flow<String?> get() = context.dataStore.data.map { it[KEY_NAME] }
    val email: Flow<String?> get() = context.dataStore.data.map { it[KEY_EMAIL] }
    val role: Flow<String?> get() = context.dataStore.data.map { it[KEY_ROLE] }
    val bio: Flow<String?> get() = context.dataStore.data.map { it[KEY_BIO] }
    val avatarLocalPath: Flow<String?> get() = context.dataStore.data.map { it[KEY_AVATAR_PATH] }
    val customIdExpire: Flow<String?> get() = context.dataStore.data.map { it[KEY_CUSTOM_ID_EXPIRE] }
    val customIdActive: Flow<Boolean?> get() = context.dataStore.data.map { it[KEY_CUSTOM_ID_ACTIVE] }
    val dmCanSend: Flow<Boolean?> get() = context.dataStore.data.map { it[KEY_DM_CAN_SEND] }
    val dmTrialState: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_TRIAL_STATE] }
    val dmTrialExpire: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_TRIAL_EXPIRE] }

    // Hash+salt PIN untuk layar DM. Simpan HASH, bukan plaintext.
    val dmPinHash: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_PIN_HASH] }
    val dmPinSalt: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_PIN_SALT] }
    // An absent key reads as 0.
    val dmPinFailures: Flow<Int> get() = context.dataStore.data.map { it[KEY_DM_PIN_FAILURES] ?: 0 }
    // An absent key reads as 0L.
    val dmPinLockUntil: Flow<Long> get() = context.dataStore.data.map { it[KEY_DM_PIN_LOCK_UNTIL] ?: 0L }

    val lastAppliedAddress: Flow<String?> get() = context.dataStore.data.map { it[KEY_FULL_ADDRESS] }
    val lastAppliedLatitude: Flow<Double?> get() = context.dataStore.data.map { it[KEY_LATITUDE] }
    val lastAppliedLongitude: Flow<Double?> get() = context.dataStore.data.map { it[KEY_LONGITUDE] }

    // Lokasi riil GPS & mode lokasi.
    val realAddress: Flow<String?> get() = context.dataStore.data.map { it[KEY_REAL_FULL_ADDRESS] }
    // Flows held in fields are built once per instance. Getters that use get() build a new mapped
    // flow on each access. Both read the same data.
    private val locationModeFlow: Flow<String> = context.dataStore.data.map { it[KEY_LOCATION_MODE] ?: "AUTO" }
    val locationMode: Flow<String> get() = locationModeFlow

    // Pilihan manual — provinsi + kabupaten/kota.
    // Kosong di pref ⇒ null (belum pernah diisi wilayah manual).
    val manualProvince: Flow<String?> get() = context.dataStore.data.map { it[KEY_MANUAL_PROVINCE]?.ifEmpty { null } }
    val manualCity: Flow<String?> get() = context.dataStore.data.map { it[KEY_MANUAL_CITY]?.ifEmpty { null } }

    // Tema hanya 2: KEMPEN dan KOMAT (hutan).
    private val darkModeFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_DARK_MODE] ?: true }
    val darkMode: Flow<Boolean> get() = darkModeFlow
    // Any stored value other than "KEMPEN", including a missing one, reads as KOMAT. The stored
    // string must stay "KEMPEN" for that theme to survive.
    private val radioThemeFlow: Flow<RadioTheme> = context.dataStore.data.map { prefs ->
        when (prefs[KEY_RADIO_THEME]) {
            "KEMPEN" -> RadioTheme.KEMPEN
            else -> RadioTheme.KOMAT // default KOMAT
        }
    }
    val radioTheme: Flow<RadioTheme> get() = radioThemeFlow

    // Mode audio default: RENDAH.
    private val audioModeFlow: Flow<PttAudioMode> = context.dataStore.data.map { prefs ->
        when (prefs[KEY_AUDIO_MODE]) {
            "TINGGI" -> PttAudioMode.TINGGI
            "SEDANG" -> PttAudioMode.SEDANG
            else -> PttAudioMode.RENDAH
        }
    }
    val audioMode: Flow<PttAudioMode> get() = audioModeFlow
    private val remoteLoudnessMbFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_REMOTE_LOUDNESS_MB]?.coerceIn(10, 400) ?: 100
    }
    val remoteLoudnessMb: Flow<Int> get() = remoteLoudnessMbFlow
    private val micGainFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_MIC_GAIN]?.coerceIn(1f, 5f) ?: 1.5f
    }
    val micGain: Flow<Float> get() = micGainFlow

    // Playback stabilizer (jitter queue): default OFF (0).
    private val playbackQueueFramesFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_PLAYBACK_QUEUE_FRAMES]?.coerceIn(0, 2) ?: 0
    }
    val playbackQueueFrames: Flow<Int> get() = playbackQueueFramesFlow

    // Rekam STEREO. Default OFF (mono).
    private val stereoCaptureFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_STEREO_CAPTURE] ?: false
    }
    val stereoCapture: Flow<Boolean> get() = stereoCaptureFlow

    // Profil mic (indeks PttMicProfile, 0..3), default 2.
    private val audioProfileFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        (prefs[KEY_AUDIO_PROFILE] ?: 2).coerceIn(0, 3)
    }
    val audioProfile: Flow<Int> get() = audioProfileFlow

    // AEC/NS/AGC: DEFAULT ON. Pengguna tetap bisa matikan di Setelan → pref tersimpan menang.
    private val audioProcessFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_AUDIO_PROCESS] ?: true
    }
    val audioProcess: Flow<Boolean> get() = audioProcessFlow

    private val audioQualityHighFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_AUDIO_QUALITY_HIGH] ?: false
    }
    val audioQualityHigh: Flow<Boolean> get() = audioQualityHighFlow
    // Toggle Bluetooth mic — default ON.
    private val useBluetoothMicFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_BLUETOOTH_MIC_ENABLED] ?: true
    }
    val useBluetoothMic: Flow<Boolean> get() = useBluetoothMicFlow

    private val meEndToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_ME_END_TONE_VOLUME]?.coerceIn(0f, 1f) ?: 0.25f
    }
    val meEndToneVolume: Flow<Float> get() = meEndToneVolumeFlow
    private val remoteEndToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_REMOTE_END_TONE_VOLUME]?.coerceIn(0f, 1f) ?: 0.25f
    }
    val remoteEndToneVolume: Flow<Float> get() = remoteEndToneVolumeFlow
    private val startToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_START_TONE_VOLUME]?.coerceIn(0f, 1f) ?: 0.25f
    }
    val startToneVolume: Flow<Float> get() = startToneVolumeFlow
    private val pttIntroEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_PTT_INTRO_ENABLED] ?: false
    }
    val pttIntroEnabled: Flow<Boolean> get() = pttIntroEnabledFlow
    private val pttIntroSendRemoteFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_PTT_INTRO_SEND_REMOTE] ?: true
    }
    val pttIntroSendRemote: Flow<Boolean> get() = pttIntroSendRemoteFlow
    private val pttIntroFileFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_PTT_INTRO_FILE]?.ifBlank { null }
    }
    val pttIntroFileName: Flow<String?> get() = pttIntroFileFlow
    private val headsetPttToneVolumeFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_HEADSET_PTT_TONE_VOLUME]?.coerceIn(0f, 1f) ?: 0.25f
    }
    val headsetPttToneVolume: Flow<Float> get() = headsetPttToneVolumeFlow

    // Tombol PTT fisik/hardware - mapping keycode.
    // hwPttEnabled default TRUE (aktif), keycode default HwPttKeyCodes.DEFAULT.
    private val hwPttEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_HW_PTT_ENABLED] ?: true
    }
    val hwPttEnabled: Flow<Boolean> get() = hwPttEnabledFlow
    private val hwPttKeycodeFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_HW_PTT_KEYCODE] ?: HwPttKeyCodes.DEFAULT
    }
    val hwPttKeyCode: Flow<Int> get() = hwPttKeycodeFlow
    /**
     * Saat tombol PTT headset ditekan saat app di background/layar mati:
     * true (default) = buka app ke foreground; false = TETAP background (siaran
     * tanpa membuka layar).
     */
    private val hwPttOpenAppFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_HW_PTT_OPEN_APP] ?: true
    }
    val hwPttOpenAppInBackground: Flow<Boolean> get() = hwPttOpenAppFlow

    private val keepScreenOnFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_KEEP_SCREEN_ON] ?: false
    }
    val keepScreenOn: Flow<Boolean> get() = keepScreenOnFlow

    private val keepScreenOnWhileTalkingFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_KEEP_SCREEN_ON_WHILE_TALKING] ?: false
    }
    val keepScreenOnWhileTalking: Flow<Boolean> get() = keepScreenOnWhileTalkingFlow

    private val autoStartRadioFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_AUTO_START_RADIO] ?: false
    }
    val autoStartRadio: Flow<Boolean> get() = autoStartRadioFlow

    private val hidePttButtonFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_HIDE_PTT_BUTTON] ?: false
    }
    val hidePttButton: Flow<Boolean> get() = hidePttButtonFlow

    private val hideMessageButtonFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_HIDE_MESSAGE_BUTTON] ?: false
    }
    val hideMessageButton: Flow<Boolean> get() = hideMessageButtonFlow

    private val lcdColorFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_LCD_COLOR] ?: "RIANG"
    }
    val lcdColor: Flow<String> get() = lcdColorFlow

    private val bodyThemeFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_BODY_THEME] ?: "PANEL"
    }
    val bodyTheme: Flow<String> get() = bodyThemeFlow

    private val pttToggleModeFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_PTT_TOGGLE_MODE] ?: false
    }
    val pttToggleMode: Flow<Boolean> get() = pttToggleModeFlow

    private val connectToneEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_CONNECT_TONE_ENABLED] ?: true
    }
    val connectToneEnabled: Flow<Boolean> get() = connectToneEnabledFlow

    private val dmNotificationsFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_DM_NOTIFICATIONS] ?: true
    }
    val dmNotificationsEnabled: Flow<Boolean> get() = dmNotificationsFlow

    private val voxEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_VOX_ENABLED] ?: false
    }
    val voxEnabled: Flow<Boolean> get() = voxEnabledFlow
    private val voxSensitivityFlow: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_VOX_SENSITIVITY]?.coerceIn(0.2f, 0.9f) ?: 0.5f
    }
    val voxSensitivity: Flow<Float> get() = voxSensitivityFlow
    private val voxHangMsFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_VOX_HANG_MS]?.coerceIn(500, 3000) ?: 1500
    }
    val voxHangMs: Flow<Int> get() = voxHangMsFlow

    val publicMessages: Flow<List<PublicMessage>> get() = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_PUBLIC_MSG_SEEN] ?: ""
        // Nothing stored and an empty string both give an empty list without splitting.
        if (raw.isEmpty()) {
            emptyList()
        } else {
            // Messages are separated by "###" and fields by "|", in the order id, sender id,
            // sender name, area, message, time. Segments with fewer than six fields are dropped,
            // and fields after the sixth are ignored. An id that is not a number becomes 0.
            raw.split("###").mapNotNull { segment ->
                val parts = segment.split("|")
                if (parts.size >= 6) {
                    PublicMessage(
                        id = parts[0].toIntOrNull() ?: 0,
                        senderId = parts[1],
                        senderName = parts[2],
                        area = parts[3],
                        message = parts[4],
                        msgTime = parts[5]
                    )
                } else {
                    null
                }
            }
        }
    }

    val banners: Flow<List<CachedBanner>> get() = context.dataStore.data.map { prefs ->
        val urls = prefs[KEY_BANNER_URLS] ?: ""
        // This check is needed because splitting "" yields one empty segment, which would
        // otherwise come back as a banner with an empty URL.
        if (urls.isEmpty()) {
            emptyList()
        } else {
            // Every segment becomes a banner, because split always returns at least one element,
            // so parts[0] exists. A missing action reads as "", and a missing or non-numeric
            // offset reads as null. For example, "a.png@@open@@" gives CachedBanner("a.png",
            // "open", null), and "a.png" alone gives action "".
            urls.split("|||").mapNotNull { segment ->
                val parts = segment.split("@@")
                val url = parts[0]
                val action = parts.getOrElse(1) { "" }
                val startOffset = parts.getOrNull(2)?.toIntOrNull()
                CachedBanner(url, action, startOffset)
            }
        }
    }

    // This takes a single snapshot of the current banners and suspends until DataStore has read
    // the file.
    suspend fun getCachedBanners(): List<CachedBanner> {
        return banners.first()
    }

    suspend fun setCachedBanners(version: Int, urls: List<String>, bannerData: List<CachedBanner>) {
        // The version and the banner list are written in one edit, so readers never see a new
        // version paired with an old list.
        context.dataStore.edit { prefs ->
            prefs[KEY_BANNER_VERSION] = version
            // This must mirror the parser in banners: entries are joined by "|||" and fields by
            // "@@". A null offset is written as an empty third field. The round trip holds only
            // while imageUrl and action contain neither delimiter. An empty bannerData stores "",
            // which reads back as an empty list.
            prefs[KEY_BANNER_URLS] = bannerData.joinToString("|||") { b ->
                val off = b.offset?.toString().orEmpty()
                "${b.imageUrl}@@${b.action}@@${off}"
            }
        }
    }

    private val meEndToneFileFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_ME_END_TONE_FILE]?.ifBlank { null }
    }
    val meEndToneFileName: Flow<String?> get() = meEndToneFileFlow
    private val remoteEndToneFileFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_REMOTE_END_TONE_FILE]?.ifBlank { null }
    }
    val remoteEndToneFileName: Flow<String?> get() = remoteEndToneFileFlow

    val accessToken: Flow<String?> get() = context.dataStore.data.map { it[KEY_ACCESS_TOKEN] }
    val refreshToken: Flow<String?> get() = context.dataStore.data.map { it[KEY_REFRESH_TOKEN] }
    val wsToken: Flow<String?> get() = context.dataStore.data.map { it[KEY_WS_TOKEN] }
    // An absent key reads as false.
    private val isVerifiedFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_VERIFIED] ?: false }
    val isVerified: Flow<Boolean> get() = isVerifiedFlow

    // An absent key reads as 0L.
    private val verifyOtpSentAtFlow: Flow<Long> = context.dataStore.data.map { it[KEY_VERIFY_OTP_SENT_AT] ?: 0L }
    val verifyOtpSentAt: Flow<Long> get() = verifyOtpSentAtFlow
    // A blank stored email reads as null.
    private val verifyOtpEmailFlow: Flow<String?> = context.dataStore.data.map { it[KEY_VERIFY_OTP_EMAIL]?.ifBlank { null } }
    val verifyOtpEmail: Flow<String?> get() = verifyOtpEmailFlow

    private val dmEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_DM_ENABLED] ?: false }
    val dmEnabled: Flow<Boolean> get() = dmEnabledFlow

    val androidId: Flow<String?> get() = context.dataStore.data.map { it[KEY_ANDROID_ID] }
    val androidVersion: Flow<String?> get() = context.dataStore.data.map { it[KEY_ANDROID_VERSION] }
    val brand: Flow<String?> get() = context.dataStore.data.map { it[KEY_BRAND] }
    val model: Flow<String?> get() = context.dataStore.data.map { it[KEY_MODEL] }

    // These are one-shot reads of the current value, and each returns null while the key is
    // absent.
    suspend fun getAndroidId(): String? = androidId.first()
    suspend fun getAndroidVersion(): String? = androidVersion.first()
    suspend fun getBrand(): String? = brand.first()
    suspend fun getModel(): String? = model.first()

}
