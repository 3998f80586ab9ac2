/*
 * Keeps the user's account, session tokens, device details, location, audio and push-to-talk
 * settings, themes and DM state in one preferences DataStore, and exposes each value as a Flow, a
 * suspend getter or a suspend setter. Reads either map the store's data flow per key or take one
 * snapshot with first(). Writes run inside DataStore edit, either as a lambda or as a named edit
 * object passed as the transform. Per-peer DM pending drafts are stored as a capped JSON array.
 * The DM PIN is kept as a salted PBKDF2 hash with a failure counter and a lock deadline.
 */
package id.landefen.free.data

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import id.landefen.free.R
import id.landefen.free.audio.PttAudioMode
import id.landefen.free.net.LoginResult
import id.landefen.free.net.ServerProfile
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared at top level so every UserDataStore instance and every Context share one store for this
 * file name; DataStore does not allow two active instances on the same file.
 */
private val Context.dataStore by preferencesDataStore(name = "user_prefs")

/**
 * Each entry pairs a hex color string with a string resource for its display name. Settings store
 * the entry's name, and fromName turns it back into an entry.
 */
enum class LcdColor(val hex: String, val displayNameRes: Int) {
    GREEN("#00C8FF", R.string.lcd_green),
    AMBER("#FFB000", R.string.lcd_amber),
    RED("#00E850", R.string.lcd_red),
    WHITE("#FFFFFF", R.string.lcd_white);

    companion object {
        fun fromName(name: String?): LcdColor {
            // The match is exact and case-sensitive, so "amber" gives GREEN because only "AMBER"
            // matches; null, empty and unknown names also give GREEN.
            return entries.firstOrNull { it.name == name } ?: LcdColor.GREEN
        }
    }
}

/**
 * Each theme holds a list of three color strings, a display-name resource and an accent color
 * string. Like LcdColor, it is persisted by name.
 */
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
         * Same lookup rule as LcdColor.fromName, but the fallback for null, empty or unknown names
         * is BLACK.
         */
        fun fromName(name: String?): BodyTheme = entries.firstOrNull { it.name == name } ?: BLACK
    }
}

/**
 * Implementasi DataStore konkret untuk menyimpan data user profil di Kotlin.
 *
 * Wraps the app's preferences DataStore. Every write goes through DataStore edit, which applies
 * the change atomically and suspends until it is persisted; setters return the Preferences
 * snapshot written by their edit. Each setting has a flow that re-emits on every change, plus a
 * suspend getter and setter. Every Flow pairs with a one-shot getter that uses the same default
 * and range, so the two must be changed together or observers and one-shot reads will disagree.
 */
class UserDataStore(private val context: Context) {

    /**
     * The preference keys are internal so the edit objects and Preferences extensions used by the
     * setters can read and write the same entries. The string inside each key is the name on disk:
     * renaming one leaves the old value unreachable.
     */
    companion object {
        /**
         * getLocationMode returns this when no mode has ever been saved.
         */
        const val LOCATION_MODE_REAL = "real"

        /**
         * A body longer than this is refused by rememberDmPendingDraft and skipped when stored
         * drafts are decoded.
         */
        private const val MAX_DM_PENDING_BODY_CHARS = 16384
        /**
         * When a peer's pending list grows past this, entries are dropped from the front (oldest
         * first), both when remembering a draft and when encoding or decoding.
         */
        private const val MAX_DM_PENDING_DRAFTS_PER_PEER = 64
        /**
         * Local ids longer than this are rejected, both for new pending drafts and for
         * acknowledgements.
         */
        private const val MAX_DM_PENDING_LOCAL_ID_CHARS = 160

        internal val KEY_NAME = stringPreferencesKey("user_name")
        internal val KEY_EMAIL = stringPreferencesKey("user_email")
        internal val KEY_ROLE = stringPreferencesKey("user_role")
        /**
         * Expiry text for the custom id. When no explicit DM permission is stored, canSendDm
         * passes it to isCustomIdExpireActive.
         */
        internal val KEY_CUSTOM_ID_EXPIRE = stringPreferencesKey("user_custom_id_expire")
        /**
         * canSendDm checks this with == true, so a missing value counts the same as false.
         */
        internal val KEY_CUSTOM_ID_ACTIVE = booleanPreferencesKey("user_custom_id_active")
        /**
         * When present, this value alone decides canSendDm, whatever the role or custom id says.
         */
        internal val KEY_DM_CAN_SEND = booleanPreferencesKey("user_dm_can_send")
        internal val KEY_DM_TRIAL_STATE = stringPreferencesKey("user_dm_trial_state")
        internal val KEY_DM_TRIAL_EXPIRE = stringPreferencesKey("user_dm_trial_expire")
        internal val KEY_BIO = stringPreferencesKey("user_bio")
        internal val KEY_AVATAR_PATH = stringPreferencesKey("user_avatar_path")
        internal val KEY_ANDROID_ID = stringPreferencesKey("device_android_id")
        internal val KEY_ANDROID_VERSION = stringPreferencesKey("device_android_version")
        internal val KEY_BRAND = stringPreferencesKey("device_brand")
        internal val KEY_MODEL = stringPreferencesKey("device_model")
        /**
         * This set (latitude through country) feeds the lastApplied flows and getUserProfile. The
         * real_location set below is separate and is read by getRealLocationCache.
         */
        internal val KEY_LATITUDE = doublePreferencesKey("location_latitude")
        internal val KEY_LONGITUDE = doublePreferencesKey("location_longitude")
        internal val KEY_FULL_ADDRESS = stringPreferencesKey("location_full_address")
        internal val KEY_CITY = stringPreferencesKey("location_city")
        internal val KEY_PROVINCE = stringPreferencesKey("location_province")
        internal val KEY_COUNTRY = stringPreferencesKey("location_country")
        /**
         * GPS result cache. getRealLocationCache treats all-zero coordinates together with blank
         * text parts as "nothing stored".
         */
        internal val KEY_REAL_LATITUDE = doublePreferencesKey("real_location_latitude")
        internal val KEY_REAL_LONGITUDE = doublePreferencesKey("real_location_longitude")
        internal val KEY_REAL_FULL_ADDRESS = stringPreferencesKey("real_location_full_address")
        internal val KEY_REAL_CITY = stringPreferencesKey("real_location_city")
        internal val KEY_REAL_PROVINCE = stringPreferencesKey("real_location_province")
        internal val KEY_REAL_COUNTRY = stringPreferencesKey("real_location_country")
        internal val KEY_REAL_DISTRICT = stringPreferencesKey("real_location_district")
        internal val KEY_REAL_VILLAGE = stringPreferencesKey("real_location_village")
        internal val KEY_REAL_ACCURACY = intPreferencesKey("real_location_accuracy")
        /**
         * Either LOCATION_MODE_REAL or another mode string chosen by the caller of
         * saveLocationPrivacy. The manual province and city keys go with it.
         */
        internal val KEY_LOCATION_MODE = stringPreferencesKey("location_mode")
        internal val KEY_MANUAL_PROVINCE = stringPreferencesKey("location_manual_province")
        internal val KEY_MANUAL_CITY = stringPreferencesKey("location_manual_city")
        internal val KEY_DARK_MODE = booleanPreferencesKey("pref_dark_mode")
        internal val KEY_RADIO_THEME = stringPreferencesKey("pref_radio_theme")
        internal val KEY_AUDIO_MODE = stringPreferencesKey("pref_audio_mode")
        /**
         * getRemoteLoudnessMb clamps the stored value into 0..3500 when reading.
         */
        internal val KEY_REMOTE_LOUDNESS_MB = intPreferencesKey("pref_remote_loudness_mb")
        internal val KEY_MIC_GAIN = floatPreferencesKey("pref_mic_gain")
        internal val KEY_PLAYBACK_QUEUE_FRAMES = intPreferencesKey("pref_playback_queue_frames")
        internal val KEY_STEREO_CAPTURE = booleanPreferencesKey("pref_stereo_capture")
        /**
         * getAudioProfile reads this as 1 or 2, defaulting to 1.
         */
        internal val KEY_AUDIO_PROFILE = intPreferencesKey("pref_audio_profile")
        internal val KEY_AUDIO_PROCESS = booleanPreferencesKey("pref_audio_process")
        internal val KEY_AUDIO_QUALITY_HIGH = booleanPreferencesKey("pref_audio_quality_high")
        internal val KEY_BLUETOOTH_MIC_ENABLED = booleanPreferencesKey("pref_bluetooth_mic_enabled")
        internal val KEY_ME_END_TONE_VOLUME = floatPreferencesKey("pref_me_end_tone_volume")
        /**
         * getBannerCache reports -1 when this key is absent.
         */
        internal val KEY_BANNER_VERSION = intPreferencesKey("cache_banner_version")
        internal val KEY_BANNER_URLS = stringPreferencesKey("cache_banner_urls") // newline-separated list
        internal val KEY_REMOTE_END_TONE_VOLUME = floatPreferencesKey("pref_remote_end_tone_volume")
        internal val KEY_START_TONE_VOLUME = floatPreferencesKey("pref_start_tone_volume")
        internal val KEY_PTT_INTRO_ENABLED = booleanPreferencesKey("pref_ptt_intro_enabled")
        internal val KEY_PTT_INTRO_SEND_REMOTE = booleanPreferencesKey("pref_ptt_intro_send_remote")
        internal val KEY_PTT_INTRO_FILE = stringPreferencesKey("pref_ptt_intro_file")
        internal val KEY_HEADSET_PTT_TONE_VOLUME = floatPreferencesKey("pref_headset_ptt_tone_volume")
        internal val KEY_HW_PTT_ENABLED = booleanPreferencesKey("pref_hw_ptt_enabled")
        internal val KEY_HW_PTT_KEYCODE = intPreferencesKey("pref_hw_ptt_keycode")
        internal val KEY_HW_PTT_OPEN_APP = booleanPreferencesKey("pref_hw_ptt_open_app")
        /**
         * isLoggedIn looks only at the refresh token, so a stored access token alone does not
         * count as a login.
         */
        internal val KEY_ACCESS_TOKEN = stringPreferencesKey("session_access_token")
        internal val KEY_REFRESH_TOKEN = stringPreferencesKey("session_refresh_token")
        internal val KEY_WS_TOKEN = stringPreferencesKey("session_ws_token")
        internal val KEY_IS_VERIFIED = booleanPreferencesKey("session_is_verified")
        internal val KEY_DM_ENABLED = booleanPreferencesKey("user_dm_enabled")
        internal val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("pref_keep_screen_on")
        internal val KEY_KEEP_SCREEN_ON_WHILE_TALKING = booleanPreferencesKey("pref_keep_screen_on_while_talking")
        internal val KEY_AUTO_START_RADIO = booleanPreferencesKey("pref_auto_start_radio")
        internal val KEY_HIDE_PTT_BUTTON = booleanPreferencesKey("pref_hide_ptt_button")
        internal val KEY_HIDE_MESSAGE_BUTTON = booleanPreferencesKey("pref_hide_message_button")
        internal val KEY_PTT_TOGGLE_MODE = booleanPreferencesKey("pref_ptt_toggle_mode")
        internal val KEY_CONNECT_TONE_ENABLED = booleanPreferencesKey("pref_connect_tone_enabled")
        internal val KEY_DM_NOTIFICATIONS = booleanPreferencesKey("pref_dm_notifications")
        internal val KEY_DM_VIBRATE = booleanPreferencesKey("pref_dm_vibrate")
        internal val KEY_DM_SOUND = booleanPreferencesKey("pref_dm_sound")
        /**
         * Base64 (NO_WRAP) text of the PBKDF2 output. isDmPinEnabled needs both this and the salt
         * to be non-blank.
         */
        internal val KEY_DM_PIN_HASH = stringPreferencesKey("dm_pin_hash_v1")
        internal val KEY_DM_PIN_SALT = stringPreferencesKey("dm_pin_salt_v1")
        /**
         * Count of consecutive wrong PINs, used together with the lock deadline below.
         */
        internal val KEY_DM_PIN_FAILURES = intPreferencesKey("dm_pin_failures")
        /**
         * Epoch milliseconds compared to System.currentTimeMillis. Any value at or below now means
         * no lock.
         */
        internal val KEY_DM_PIN_LOCK_UNTIL = longPreferencesKey("dm_pin_lock_until")
        internal val KEY_BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")
        internal val KEY_VOX_ENABLED = booleanPreferencesKey("pref_vox_enabled")
        internal val KEY_VOX_SENSITIVITY = floatPreferencesKey("pref_vox_sensitivity")
        /**
         * getVoxHangMs clamps this into 300..3000 ms with a default of 800.
         */
        internal val KEY_VOX_HANG_MS = intPreferencesKey("pref_vox_hang_ms")
        /**
         * getLastChannel returns -1 when this is absent.
         */
        internal val KEY_LAST_CHANNEL = intPreferencesKey("last_channel")
        internal val KEY_LCD_COLOR = stringPreferencesKey("pref_lcd_color")
        internal val KEY_BODY_THEME = stringPreferencesKey("pref_body_theme")
        internal val KEY_ME_END_TONE_FILE = stringPreferencesKey("pref_me_end_tone_file")
        internal val KEY_REMOTE_END_TONE_FILE = stringPreferencesKey("pref_remote_end_tone_file")
        /**
         * getVerifyOtpSentAt returns 0 when this is absent.
         */
        internal val KEY_VERIFY_OTP_SENT_AT = longPreferencesKey("verify_otp_sent_at")
        internal val KEY_VERIFY_OTP_EMAIL = stringPreferencesKey("verify_otp_email")
        // Public Messages read set (comma-separated message IDs).
        internal val KEY_PUBLIC_MSG_SEEN = stringPreferencesKey("public_messages_seen_ids")

        // Placeholder lokasi ("tidak diketahui") dianggap kosong.
        internal fun cleanLocationPart(value: String?): String {
            // Null becomes "" and the text is trimmed before comparing, so "  lokasi tidak
            // diketahui " returns "" while "Bandung " returns "Bandung".
            val text = (value ?: "").trim()
            return if (!text.equals("Tidak diketahui", ignoreCase = true) &&
                !text.equals("Lokasi tidak diketahui", ignoreCase = true)
            ) text else ""
        }
    }

    /**
     * All session fields go into one edit, so observers never see a half-written login. deviceInfo
     * may be left null.
     */
    suspend fun saveSession(result: LoginResult, deviceInfo: DeviceInfo? = null) {
        context.dataStore.edit { it.writeSession(result, deviceInfo) }
    }

    /**
     * Only the token part of the login result is applied, again in one atomic edit.
     */
    suspend fun updateTokens(result: LoginResult) {
        context.dataStore.edit { applyLoginTokens(it, result) }
    }

    suspend fun updateProfileFromServer(profile: ServerProfile) {
        // Here this is the UserDataStore, not the preferences, because edit hands the preferences
        // to the block as a parameter rather than as a receiver.
        context.dataStore.edit { applyProfileFromServer(it, profile, this) }
    }

    /**
     * These nullable flows emit null for an absent key and apply no default, so each collector
     * picks its own fallback. Each access builds a fresh mapped flow.
     */
    val name: Flow<String?> get() = context.dataStore.data.map { it[KEY_NAME] }
    val email: Flow<String?> get() = context.dataStore.data.map { it[KEY_EMAIL] }
    val role: Flow<String?> get() = context.dataStore.data.map { it[KEY_ROLE] }
    val bio: Flow<String?> get() = context.dataStore.data.map { it[KEY_BIO] }
    val avatarLocalPath: Flow<String?> get() = context.dataStore.data.map { it[KEY_AVATAR_PATH] }
    val customIdExpire: Flow<String?> get() = context.dataStore.data.map { it[KEY_CUSTOM_ID_EXPIRE] }
    /**
     * Nullable so that "never stored" (null) can be told apart from an explicit false.
     */
    val customIdActive: Flow<Boolean?> get() = context.dataStore.data.map { it[KEY_CUSTOM_ID_ACTIVE] }
    /**
     * Null means the server value was never stored; canSendDm then derives the answer from role
     * and custom id.
     */
    val dmCanSend: Flow<Boolean?> get() = context.dataStore.data.map { it[KEY_DM_CAN_SEND] }
    val dmTrialState: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_TRIAL_STATE] }
    val dmTrialExpire: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_TRIAL_EXPIRE] }

    // Hash+salt PIN untuk layar DM. Simpan HASH, bukan plaintext.
    val dmPinHash: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_PIN_HASH] }
    /**
     * Base64 of the 16 random salt bytes written by setDmPin.
     */
    val dmPinSalt: Flow<String?> get() = context.dataStore.data.map { it[KEY_DM_PIN_SALT] }
    /**
     * Defaults to 0 failures when the key is absent.
     */
    val dmPinFailures: Flow<Int> get() = context.dataStore.data.map { it[KEY_DM_PIN_FAILURES] ?: 0 }
    /**
     * 0 when no lock was ever written, which verifyDmPin treats as unlocked because 0 is never
     * greater than the current time.
     */
    val dmPinLockUntil: Flow<Long> get() = context.dataStore.data.map { it[KEY_DM_PIN_LOCK_UNTIL] ?: 0L }

    /**
     * These three read the applied location keys, not the real_location ones.
     */
    val lastAppliedAddress: Flow<String?> get() = context.dataStore.data.map { it[KEY_FULL_ADDRESS] }
    val lastAppliedLatitude: Flow<Double?> get() = context.dataStore.data.map { it[KEY_LATITUDE] }
    val lastAppliedLongitude: Flow<Double?> get() = context.dataStore.data.map { it[KEY_LONGITUDE] }

    // Lokasi riil GPS & mode lokasi.
    val realAddress: Flow<String?> get() = context.dataStore.data.map { it[KEY_REAL_FULL_ADDRESS] }

    /**
     * Each of these flows is built once per instance from the store's data flow. Getters that use
     * get() build a new mapped flow on each access. Both read the same data.
     */
    val isVerifiedFlow: Flow<Boolean> = IsVerifiedFlow(context.dataStore.data)

    /**
     * Public and created once. The one-shot getDmEnabled treats an absent key as true.
     */
    val dmEnabledFlow: Flow<Boolean> = DmEnabledFlow(context.dataStore.data)

    /**
     * Backing flows for the public getters further down; each is constructed once when the
     * instance is created.
     */
    private val verifyOtpSentAtFlow: Flow<Long> = VerifyOtpSentAtFlow(context.dataStore.data)

    private val verifyOtpEmailFlow: Flow<String> = VerifyOtpEmailFlow(context.dataStore.data)

    private val audioModeFlow: Flow<PttAudioMode> = AudioModeFlow(context.dataStore.data)

    private val remoteLoudnessMbFlow: Flow<Int> = RemoteLoudnessMbFlow(context.dataStore.data)

    private val micGainFlow: Flow<Float> = MicGainFlow(context.dataStore.data)

    private val playbackQueueFramesFlow: Flow<Int> = PlaybackQueueFramesFlow(context.dataStore.data)

    private val stereoCaptureFlow: Flow<Boolean> = StereoCaptureFlow(context.dataStore.data)

    private val audioProfileFlow: Flow<Int> = AudioProfileFlow(context.dataStore.data)

    private val audioProcessFlow: Flow<Boolean> = AudioProcessFlow(context.dataStore.data)

    private val audioQualityHighFlow: Flow<Boolean> = AudioQualityHighFlow(context.dataStore.data)

    private val useBluetoothMicFlow: Flow<Boolean> = BluetoothMicEnabledFlow(context.dataStore.data)

    // PTT End Tones
    private val meEndToneVolumeFlow: Flow<Float> = MeEndToneVolumeFlow(context.dataStore.data)

    private val remoteEndToneVolumeFlow: Flow<Float> = RemoteEndToneVolumeFlow(context.dataStore.data)

    private val meEndToneFileFlow: Flow<String> = MeEndToneFileFlow(context.dataStore.data)

    private val remoteEndToneFileFlow: Flow<String> = RemoteEndToneFileFlow(context.dataStore.data)

    // Start Tone
    private val startToneVolumeFlow: Flow<Float> = StartToneVolumeFlow(context.dataStore.data)

    // PTT Intro
    private val pttIntroEnabledFlow: Flow<Boolean> = PttIntroEnabledFlow(context.dataStore.data)

    private val pttIntroSendRemoteFlow: Flow<Boolean> = PttIntroSendRemoteFlow(context.dataStore.data)

    private val pttIntroFileFlow: Flow<String> = PttIntroFileFlow(context.dataStore.data)

    // Headset PTT Tone
    private val headsetPttToneVolumeFlow: Flow<Float> = HeadsetPttToneVolumeFlow(context.dataStore.data)

    private val hwPttEnabledFlow: Flow<Boolean> = HwPttEnabledFlow(context.dataStore.data)

    private val hwPttKeycodeFlow: Flow<Int> = HwPttKeycodeFlow(context.dataStore.data)

    private val hwPttOpenAppFlow: Flow<Boolean> = HwPttOpenAppFlow(context.dataStore.data)

    private val keepScreenOnFlow: Flow<Boolean> = KeepScreenOnFlow(context.dataStore.data)

    private val keepScreenOnWhileTalkingFlow: Flow<Boolean> = KeepScreenOnWhileTalkingFlow(context.dataStore.data)

    private val autoStartRadioFlow: Flow<Boolean> = AutoStartRadioFlow(context.dataStore.data)

    private val hidePttButtonFlow: Flow<Boolean> = HidePttButtonFlow(context.dataStore.data)

    private val hideMessageButtonFlow: Flow<Boolean> = HideMessageButtonFlow(context.dataStore.data)

    private val lcdColorFlow: Flow<String> = LcdColorFlow(context.dataStore.data)

    private val bodyThemeFlow: Flow<String> = BodyThemeFlow(context.dataStore.data)

    private val pttToggleModeFlow: Flow<Boolean> = PttToggleFlow(context.dataStore.data)

    private val connectToneEnabledFlow: Flow<Boolean> = ConnectToneFlow(context.dataStore.data)

    /**
     * Unlike the other flow objects, this one also receives the UserDataStore itself.
     * getDmNotificationsEnabled reads through dmNotificationsValue for the same answer.
     */
    private val dmNotificationsFlow: Flow<Boolean> = DmNotificationsFlow(context.dataStore.data, this)

    private val voxEnabledFlow: Flow<Boolean> = VoxEnabledFlow(context.dataStore.data)

    private val voxSensitivityFlow: Flow<Float> = VoxSensitivityFlow(context.dataStore.data)

    private val voxHangMsFlow: Flow<Int> = VoxHangMsFlow(context.dataStore.data)

    /**
     * Backs locationMode; getLocationMode falls back to LOCATION_MODE_REAL.
     */
    private val locationModeFlow: Flow<String> = LocationModeFlow(context.dataStore.data)

    /**
     * Dark mode setting.
     */
    private val darkModeFlow: Flow<Boolean> = DarkModeFlow(context.dataStore.data)

    /**
     * Flow of the current [RadioTheme].
     */
    private val radioThemeFlow: Flow<RadioTheme> = RadioThemeFlow(context.dataStore.data)

    /**
     * Returns the single instance built above, so repeated access shares one flow object.
     */
    val locationMode: Flow<String> get() = locationModeFlow

    // Pilihan manual — provinsi + kabupaten/kota.
    // Kosong di pref ⇒ null (belum pernah diisi wilayah manual).
    val manualProvince: Flow<String?> get() = context.dataStore.data.map { it[KEY_MANUAL_PROVINCE]?.ifEmpty { null } }
    /**
     * Both an absent key and a stored "" emit null here, while getManualProvince and getManualCity
     * return "" in both cases. Code switching between the flow and the getter must handle both
     * forms.
     */
    val manualCity: Flow<String?> get() = context.dataStore.data.map { it[KEY_MANUAL_CITY]?.ifEmpty { null } }

    /**
     * These getters return the once-built private flows, unlike the get() flows above that build a
     * new map on every access.
     */
    val darkMode: Flow<Boolean> get() = darkModeFlow
    val radioTheme: Flow<RadioTheme> get() = radioThemeFlow
    val audioMode: Flow<PttAudioMode> get() = audioModeFlow
    val remoteLoudnessMb: Flow<Int> get() = remoteLoudnessMbFlow
    val micGain: Flow<Float> get() = micGainFlow
    val playbackQueueFrames: Flow<Int> get() = playbackQueueFramesFlow
    val stereoCapture: Flow<Boolean> get() = stereoCaptureFlow
    val audioProfile: Flow<Int> get() = audioProfileFlow
    val audioProcess: Flow<Boolean> get() = audioProcessFlow
    val audioQualityHigh: Flow<Boolean> get() = audioQualityHighFlow
    val useBluetoothMic: Flow<Boolean> get() = useBluetoothMicFlow
    val meEndToneVolume: Flow<Float> get() = meEndToneVolumeFlow
    val remoteEndToneVolume: Flow<Float> get() = remoteEndToneVolumeFlow
    val startToneVolume: Flow<Float> get() = startToneVolumeFlow
    val pttIntroEnabled: Flow<Boolean> get() = pttIntroEnabledFlow
    val pttIntroSendRemote: Flow<Boolean> get() = pttIntroSendRemoteFlow
    /**
     * Declared String? while the backing flow is Flow<String>; covariance of Flow allows the
     * widening. The same holds for the two end-tone file names below.
     */
    val pttIntroFileName: Flow<String?> get() = pttIntroFileFlow
    val headsetPttToneVolume: Flow<Float> get() = headsetPttToneVolumeFlow

    // Tombol PTT fisik/hardware - mapping keycode.
    val hwPttEnabled: Flow<Boolean> get() = hwPttEnabledFlow
    /**
     * getHwPttKeycode returns 0 when nothing is stored.
     */
    val hwPttKeyCode: Flow<Int> get() = hwPttKeycodeFlow
    /**
     * Saat tombol PTT headset ditekan saat app di background/layar mati:
     * true = buka app ke foreground; false (default) = TETAP background (siaran
     * tanpa membuka layar).
     */
    val hwPttOpenAppInBackground: Flow<Boolean> get() = hwPttOpenAppFlow
    val keepScreenOn: Flow<Boolean> get() = keepScreenOnFlow
    val keepScreenOnWhileTalking: Flow<Boolean> get() = keepScreenOnWhileTalkingFlow
    val autoStartRadio: Flow<Boolean> get() = autoStartRadioFlow
    val hidePttButton: Flow<Boolean> get() = hidePttButtonFlow
    val hideMessageButton: Flow<Boolean> get() = hideMessageButtonFlow
    val lcdColor: Flow<String> get() = lcdColorFlow
    val bodyTheme: Flow<String> get() = bodyThemeFlow
    val pttToggleMode: Flow<Boolean> get() = pttToggleModeFlow
    val connectToneEnabled: Flow<Boolean> get() = connectToneEnabledFlow
    val dmNotificationsEnabled: Flow<Boolean> get() = dmNotificationsFlow
    val voxEnabled: Flow<Boolean> get() = voxEnabledFlow
    val voxSensitivity: Flow<Float> get() = voxSensitivityFlow
    val voxHangMs: Flow<Int> get() = voxHangMsFlow
    val meEndToneFileName: Flow<String?> get() = meEndToneFileFlow
    val remoteEndToneFileName: Flow<String?> get() = remoteEndToneFileFlow

    /**
     * Raw token flows; an absent token emits null.
     */
    val accessToken: Flow<String?> get() = context.dataStore.data.map { it[KEY_ACCESS_TOKEN] }
    val refreshToken: Flow<String?> get() = context.dataStore.data.map { it[KEY_REFRESH_TOKEN] }
    val wsToken: Flow<String?> get() = context.dataStore.data.map { it[KEY_WS_TOKEN] }
    val isVerified: Flow<Boolean> get() = isVerifiedFlow

    val verifyOtpSentAt: Flow<Long> get() = verifyOtpSentAtFlow
    val verifyOtpEmail: Flow<String?> get() = verifyOtpEmailFlow

    val dmEnabled: Flow<Boolean> get() = dmEnabledFlow

    /**
     * Device details as stored by saveSession; null until first written.
     */
    val androidId: Flow<String?> get() = context.dataStore.data.map { it[KEY_ANDROID_ID] }
    val androidVersion: Flow<String?> get() = context.dataStore.data.map { it[KEY_ANDROID_VERSION] }
    val brand: Flow<String?> get() = context.dataStore.data.map { it[KEY_BRAND] }
    val model: Flow<String?> get() = context.dataStore.data.map { it[KEY_MODEL] }

    /**
     * Each takes the first value of the matching flow, which is the store's current snapshot, then
     * stops collecting.
     */
    suspend fun getAndroidId(): String? = androidId.first()
    suspend fun getAndroidVersion(): String? = androidVersion.first()
    suspend fun getBrand(): String? = brand.first()
    suspend fun getModel(): String? = model.first()

    /**
     * Reads one snapshot; null when no token is stored.
     */
    suspend fun getAccessToken(): String? {
        return context.dataStore.data.first().get(KEY_ACCESS_TOKEN)
    }

    suspend fun getRefreshToken(): String? {
        return context.dataStore.data.first().get(KEY_REFRESH_TOKEN)
    }

    suspend fun getWsToken(): String? {
        return context.dataStore.data.first().get(KEY_WS_TOKEN)
    }

    /**
     * false when verification was never recorded.
     */
    suspend fun getIsVerified(): Boolean {
        return context.dataStore.data.first().get(KEY_IS_VERIFIED) ?: false
    }

    /**
     * The edit object is used as the transform, and the Preferences returned is the snapshot
     * written by this edit.
     */
    suspend fun setIsVerified(verified: Boolean): Preferences {
        return context.dataStore.edit(SetIsVerified(verified))
    }

    suspend fun getDmEnabled(): Boolean {
        val preferences = context.dataStore.data.first()
        return preferences[KEY_DM_ENABLED] ?: true // default aktif
    }

    /**
     * Writes only to the local store; the result is the Preferences returned by edit.
     */
    suspend fun setDmEnabledLocal(enabled: Boolean) = context.dataStore.edit(SetDmEnabledLocal(enabled))

    /**
     * 0 means no OTP send time is recorded.
     */
    suspend fun getVerifyOtpSentAt(): Long {
        val preferences = context.dataStore.data.first()
        return preferences[KEY_VERIFY_OTP_SENT_AT] ?: 0L
    }

    /**
     * The timestamp is written through the edit object and read back by getVerifyOtpSentAt.
     */
    suspend fun setVerifyOtpSentAt(timestamp: Long) = context.dataStore.edit(VerifyOtpSentAtEdit(timestamp))

    suspend fun setVerifyOtpEmail(email: String) = context.dataStore.edit(VerifyOtpEmailEdit(email))

    /**
     * A refresh token made only of whitespace counts as logged out, as does a missing or empty
     * one.
     */
    suspend fun isLoggedIn(): Boolean {
        val preferences = context.dataStore.data.first()
        // Dianggap login bila refresh token tersimpan dan tidak kosong
        return !preferences[KEY_REFRESH_TOKEN].isNullOrBlank()
    }

    /**
     * Builds the profile from one snapshot. Every field except email has a default: "" for text,
     * "user" for role and 0.0 for coordinates.
     */
    suspend fun getUserProfile(): UserProfile? {
        val preferences = context.dataStore.data.first()
        // Without a stored email the whole profile is null, even if a name or tokens exist.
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
        // Checks presence only, so a stored empty email still counts as an account.
        val preferences = context.dataStore.data.first()
        return preferences[KEY_EMAIL] != null
    }

    /**
     * Get saved user name
     */
    suspend fun getSavedName(): String {
        // "" when no name has been saved.
        val preferences = context.dataStore.data.first()
        return preferences[KEY_NAME] ?: ""
    }

    /**
     * Runs as one edit, so observers see either everything before the clear or everything after
     * it.
     */
    suspend fun clear() {
        context.dataStore.edit { preferences ->
            preferences.clearPreferences()
        }
    }

    // The session keys (account, tokens, DM state, OTP) are removed, so isLoggedIn and hasAccount
    // both turn false; DM PIN, theme, audio, drafts and location stay.
    suspend fun clearSession() {
        context.dataStore.edit { preferences ->
            preferences.clearSession()
        }
    }

    /**
     * Single edit; darkMode observers receive the new value after it is persisted.
     */
    suspend fun saveDarkMode(isDark: Boolean) {
        context.dataStore.edit { preferences ->
            preferences.saveDarkMode(isDark)
        }
    }

    // Simpan tema radio.
    suspend fun saveRadioTheme(theme: RadioTheme) {
        context.dataStore.edit { preferences ->
            preferences.writeRadioTheme(theme)
        }
    }

    // Mode audio PTT, disimpan lokal.
    suspend fun saveAudioMode(mode: PttAudioMode) {
        // Stored locally; getAudioMode decodes it through PttAudioMode.fromWire.
        context.dataStore.edit { preferences -> preferences.saveAudioMode(mode) }
    }

    suspend fun getAudioMode(): PttAudioMode {
        val preferences = context.dataStore.data.first()
        // The raw stored string, possibly null when never set, goes to fromWire, which decides the
        // fallback mode.
        return PttAudioMode.fromWire(preferences[KEY_AUDIO_MODE])
    }

    /**
     * Stored as written by the edit; getRemoteLoudnessMb clamps on read.
     */
    suspend fun saveRemoteLoudnessMb(mb: Int) {
        context.dataStore.edit { preferences ->
            preferences.writeRemoteLoudnessMb(mb)
        }
    }

    /** Cache banner: versi dan daftar url. */
    suspend fun saveBannerCache(version: Int, urls: List<String>) {
        // Version and URL list are written in one edit, so a reader never gets a new version
        // paired with old URLs.
        context.dataStore.edit { preferences ->
            preferences.saveBannerCache(version, urls)
        }
    }

    // --- Banner Cache ---

    /** Returns the cached banner version (-1 if none) and its non-blank URLs. */
    suspend fun getBannerCache(): Pair<Int, List<String>> {
        val prefs = context.dataStore.data.first()
        val version = prefs[KEY_BANNER_VERSION] ?: -1
        // Splitting on newlines and dropping blank parts turns "a\n\nb" into [a, b], and a stored
        // "" into an empty list.
        val urls = prefs[KEY_BANNER_URLS]?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
        return version to urls
    }

    // --- User Preferences ---

    suspend fun getRemoteLoudnessMb(): Int {
        val prefs = context.dataStore.data.first()
        // Values outside the range are clamped on every read: 5000 reads as 3500 and -10 as 0.
        return (prefs[KEY_REMOTE_LOUDNESS_MB] ?: 0).coerceIn(0, 3500)
    }

    suspend fun getMicGain(): Float {
        val prefs = context.dataStore.data.first()
        val raw = prefs[KEY_MIC_GAIN] ?: 1.0f
        // The default 1.0 is also the lower bound, so a stored 0.5 reads as 1.0 and 7.0 reads as
        // 5.0.
        return raw.coerceIn(1.0f, 5.0f)
    }

    /**
     * getMicGain clamps whatever this stores into 1.0..5.0.
     */
    suspend fun setMicGain(gain: Float): Preferences =
        context.dataStore.edit(SetMicGain(gain))

    suspend fun getPlaybackQueueFrames(): Int {
        val prefs = context.dataStore.data.first()
        // A stored 2 reads as 4 and 500 reads as 200; absent means 15.
        return (prefs[KEY_PLAYBACK_QUEUE_FRAMES] ?: 15).coerceIn(4, 200)
    }

    suspend fun setPlaybackQueueFrames(frames: Int): Preferences =
        context.dataStore.edit(SetPlaybackQueueFrames(frames))

    suspend fun getStereoCapture(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_STEREO_CAPTURE] ?: false
    }

    suspend fun setStereoCapture(enabled: Boolean): Preferences =
        context.dataStore.edit(StereoCaptureEdit(enabled))

    suspend fun getAudioProfile(): Int {
        val prefs = context.dataStore.data.first()
        // A stored 0 reads as 1 and 3 reads as 2, so callers only ever see profile 1 or 2.
        return (prefs[KEY_AUDIO_PROFILE] ?: 1).coerceIn(1, 2)
    }

    /**
     * Written through a Preferences extension inside the edit; reads clamp it to 1..2.
     */
    suspend fun setAudioProfile(profile: Int): Preferences =
        context.dataStore.edit { it.writeAudioProfile(profile) }

    suspend fun getAudioProcess(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_AUDIO_PROCESS] ?: false
    }

    /**
     * Off by default when read back.
     */
    suspend fun setAudioProcess(enabled: Boolean): Preferences =
        context.dataStore.edit { it.writeAudioProcess(enabled) }

    suspend fun getAudioQualityHigh(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_AUDIO_QUALITY_HIGH] ?: false
    }

    /**
     * Off by default when read back.
     */
    suspend fun setAudioQualityHigh(high: Boolean): Preferences =
        context.dataStore.edit(SetAudioQualityHigh(high))

    suspend fun getUseBluetoothMic(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_BLUETOOTH_MIC_ENABLED] ?: true // Default True
    }

    suspend fun setUseBluetoothMic(enabled: Boolean): Preferences =
        context.dataStore.edit(UseBluetoothMicEdit(enabled))

    suspend fun getMeEndToneFile(): String {
        val prefs = context.dataStore.data.first()
        // Falls back to a bundled tone file name when none is stored; the remote end tone has its
        // own default below.
        return prefs[KEY_ME_END_TONE_FILE] ?: "ptt_tone_16.wav"
    }
    suspend fun setMeEndToneFile(file: String) = context.dataStore.edit(SetMeEndToneFile(file))

    suspend fun getRemoteEndToneFile(): String {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_REMOTE_END_TONE_FILE] ?: "ptt_tone_15.wav"
    }
    suspend fun setRemoteEndToneFile(file: String) = context.dataStore.edit(RemoteEndToneFileEdit(file))

    suspend fun getMeEndToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        // Clamped into 0..1 on read, with 1.0 when absent.
        return (prefs[KEY_ME_END_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }

    /**
     * The volume is clamped to 0..1 before it is stored, and every reader clamps as well, so 1.5
     * reads back as 1.0 and -0.2 as 0.0.
     */
    suspend fun setMeEndToneVolume(volume: Float) =
        context.dataStore.edit(SetMeEndToneVolume(volume))

    /**
     * Same read rule as the local end-tone volume: default 1.0, clamped to 0..1.
     */
    suspend fun getRemoteEndToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_REMOTE_END_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }

    suspend fun setRemoteEndToneVolume(volume: Float) =
        context.dataStore.edit(RemoteEndToneVolumeEdit(volume))

    /**
     * Default 1.0, clamped to 0..1.
     */
    suspend fun getStartToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_START_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }
    suspend fun setStartToneVolume(volume: Float) =
        context.dataStore.edit(StartToneVolumeEdit(volume))

    suspend fun getPttIntroEnabled(): Boolean {
        val prefs = context.dataStore.data.first()
        // The intro is on by default, while sending it to remote listeners is off by default
        // (below).
        return prefs[KEY_PTT_INTRO_ENABLED] ?: true
    }

    suspend fun setPttIntroEnabled(enabled: Boolean) =
        context.dataStore.edit(PttIntroEnabledEdit(enabled))

    suspend fun getPttIntroSendRemote(): Boolean {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_PTT_INTRO_SEND_REMOTE] ?: false
    }

    suspend fun setPttIntroSendRemote(enabled: Boolean) =
        context.dataStore.edit(PttIntroSendRemoteEdit(enabled))

    /**
     * Falls back to its own bundled file name when none is stored.
     */
    suspend fun getPttIntroFile(): String {
        val prefs = context.dataStore.data.first()
        return prefs[KEY_PTT_INTRO_FILE] ?: "ptt_tone_17.wav"
    }

    suspend fun setPttIntroFile(file: String) =
        context.dataStore.edit(PttIntroFileEdit(file))

    /**
     * Default 1.0, clamped to 0..1.
     */
    suspend fun getHeadsetPttToneVolume(): Float {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_HEADSET_PTT_TONE_VOLUME] ?: 1.0f).coerceIn(0.0f, 1.0f)
    }

    suspend fun setHeadsetPttToneVolume(volume: Float): Preferences =
        context.dataStore.edit(SetHeadsetPttToneVolume(volume))

    /**
     * Toggle mode is on when the key is absent.
     */
    suspend fun getPttToggleMode(): Boolean =
        context.dataStore.data.first()[KEY_PTT_TOGGLE_MODE] ?: true
    suspend fun setPttToggleMode(enabled: Boolean): Preferences =
        context.dataStore.edit(PttToggleModeEdit(enabled))

    /**
     * The connect tone is on when the key is absent.
     */
    suspend fun getConnectToneEnabled(): Boolean =
        context.dataStore.data.first()[KEY_CONNECT_TONE_ENABLED] ?: true
    suspend fun setConnectToneEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit(SetConnectToneEnabled(enabled))

    /**
     * Routed through dmNotificationsValue so the legacy sound and vibrate keys are taken into
     * account.
     */
    suspend fun getDmNotificationsEnabled(): Boolean =
        dmNotificationsValue(context.dataStore.data.first())

    /**
     * The sound and vibrate keys are written along with the explicit value; the explicit key wins
     * in dmNotificationsValue anyway.
     */
    suspend fun setDmNotificationsEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit(SetDmNotificationsEnabled(enabled))

    // Without an explicit setting, notifications are off only when both sound and vibrate are off.
    internal fun dmNotificationsValue(prefs: Preferences): Boolean {
        // Cases: explicit false gives false. With no explicit value, sound false and vibrate
        // absent gives true, and sound false with vibrate false gives false.
        prefs[KEY_DM_NOTIFICATIONS]?.let { return it }
        if (prefs[KEY_DM_SOUND] == false && prefs[KEY_DM_VIBRATE] == false) return false
        return true
    }

    /**
     * One key per peer: peer 42 maps to "dm_draft_42". A new key object is built on each call, and
     * keys with the same name address the same entry.
     */
    internal fun dmDraftKey(peerId: Int) = stringPreferencesKey("dm_draft_$peerId")
    /**
     * Separate per-peer key holding the JSON list of pending drafts.
     */
    private fun dmPendingDraftsKey(peerId: Int) =
        stringPreferencesKey("dm_pending_drafts_v1_$peerId")

    suspend fun saveDmDraft(peerId: Int, text: String) {
        // Non-positive peer ids are ignored, with no write.
        if (peerId <= 0) return
        // this is the UserDataStore, passed along with the peer id and text to the Preferences
        // extension.
        context.dataStore.edit { prefs -> prefs.saveDmDraft(this, peerId, text) }
    }

    suspend fun getDmDraft(peerId: Int): String {
        if (peerId <= 0) return ""
        // An absent draft reads as "".
        return context.dataStore.data.first()[dmDraftKey(peerId)].orEmpty()
    }

    suspend fun clearDmDraft(peerId: Int) {
        if (peerId <= 0) return
        // Removes only the plain draft; pending drafts for the peer stay.
        context.dataStore.edit { it.remove(dmDraftKey(peerId)) }
    }

    /**
     * Returns false without touching the store when validation fails. Otherwise the pending list
     * and the plain draft are updated in the same edit, so they stay in step.
     */
    suspend fun rememberDmPendingDraft(peerId: Int, localId: String, body: String): Boolean {
        if (!isValidPendingDraft(peerId, localId, body)) return false
        context.dataStore.edit { prefs ->
            val key = dmPendingDraftsKey(peerId)
            // Unparseable JSON decodes as an empty list, so a corrupt entry is replaced rather
            // than blocking the write.
            val pending = decodePendingDrafts(prefs[key]).toMutableList()
            // Replace an earlier entry with the same local id, then keep only the newest ones.
            pending.removeAll { it.localId == localId }
            // Appending at the end keeps the list ordered oldest to newest, which the trimming and
            // the replacement draft in acknowledgeDmPendingDraft rely on.
            pending += DmPendingDraft(localId, body)
            // With 64 entries already stored, adding a 65th removes index 0, the oldest.
            while (pending.size > MAX_DM_PENDING_DRAFTS_PER_PEER) {
                pending.removeAt(0)
            }
            prefs[key] = encodePendingDrafts(pending)

            val draftKey = dmDraftKey(peerId)
            // The plain draft mirrors the last remembered body; a blank body removes it instead of
            // storing whitespace.
            if (body.isBlank()) prefs.remove(draftKey) else prefs[draftKey] = body
        }
        return true
    }

    /**
     * Invalid input returns unacknowledged along with the peer's current draft, without any edit.
     */
    suspend fun acknowledgeDmPendingDraft(peerId: Int, localId: String): DmPendingDraftAckResult {
        if (peerId <= 0 || localId.isBlank() || localId.length > MAX_DM_PENDING_LOCAL_ID_CHARS) {
            return DmPendingDraftAckResult(false, null, if (peerId > 0) getDmDraft(peerId) else "")
        }
        // The edit block cannot return a value, so the result is assigned from inside it.
        var result = DmPendingDraftAckResult(false, null, "")
        context.dataStore.edit { prefs ->
            val pendingKey = dmPendingDraftsKey(peerId)
            val pending = decodePendingDrafts(prefs[pendingKey]).toMutableList()
            val index = pending.indexOfFirst { it.localId == localId }
            val draftKey = dmDraftKey(peerId)
            // The list is written back in decoded form (deduplicated and capped) even when the id
            // is not found, and an empty list removes the key.
            if (index < 0) {
                if (pending.isEmpty()) prefs.remove(pendingKey)
                else prefs[pendingKey] = encodePendingDrafts(pending)
                result = DmPendingDraftAckResult(false, null, prefs[draftKey] ?: "")
                return@edit
            }

            // Removes the matched entry; the list keeps its oldest-to-newest order.
            val acknowledged = pending.removeAt(index)
            if (pending.isEmpty()) prefs.remove(pendingKey)
            else prefs[pendingKey] = encodePendingDrafts(pending)

            val currentStoredDraft = prefs[draftKey] ?: ""
            // The draft is replaced only if it still equals the acknowledged body, so newer typing
            // is kept. Example: pending [A, B] with draft B; acknowledging B sets the draft to A.
            // Had the user typed C, the draft stays C.
            if (currentStoredDraft == acknowledged.body) {
                val replacement = pending.lastOrNull()?.body.orEmpty()
                if (replacement.isBlank()) prefs.remove(draftKey)
                else prefs[draftKey] = replacement
            }
            // The reported draft is read after any replacement, so callers see what is now stored.
            result = DmPendingDraftAckResult(true, acknowledged.body, prefs[draftKey] ?: "")
        }
        return result
    }

    suspend fun getDmPendingDrafts(peerId: Int): List<DmPendingDraft> {
        if (peerId <= 0) return emptyList()
        // Decoded with the same dedup and cap rules as the writers use.
        return decodePendingDrafts(context.dataStore.data.first()[dmPendingDraftsKey(peerId)])
    }

    /**
     * Ids must be non-blank and within the length limit. An empty body is allowed, since only its
     * length is checked.
     */
    private fun isValidPendingDraft(peerId: Int, localId: String, body: String): Boolean {
        return peerId > 0 &&
            localId.isNotBlank() &&
            localId.length <= MAX_DM_PENDING_LOCAL_ID_CHARS &&
            body.length <= MAX_DM_PENDING_BODY_CHARS
    }

    private fun decodePendingDrafts(raw: String?): List<DmPendingDraft> {
        if (raw.isNullOrBlank()) return emptyList()
        // JSON that fails to parse yields an empty list instead of an exception.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val unique = linkedMapOf<String, DmPendingDraft>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Items missing either field, or holding JSON null in one, are skipped rather than
            // read as the text "null".
            if (!item.has("local_id") || item.isNull("local_id") || !item.has("body") || item.isNull("body")) continue
            val localId = item.optString("local_id", "")
            val body = item.optString("body", "")
            // A peer id of 1 is passed only to satisfy the peerId > 0 check, so the id and body
            // rules are reused.
            if (isValidPendingDraft(1, localId, body)) {
                // Removing before re-inserting moves a duplicate to the end of the LinkedHashMap,
                // so the last occurrence wins in both value and position: [x:a, y:b, x:c] becomes
                // [y:b, x:c].
                unique.remove(localId)
                unique[localId] = DmPendingDraft(localId, body)
            }
        }
        // Keeps the newest entries when stored data exceeds the cap.
        return unique.values.toList().takeLast(MAX_DM_PENDING_DRAFTS_PER_PEER)
    }

    private fun encodePendingDrafts(pending: List<DmPendingDraft>): String {
        val array = JSONArray()
        // Caps again on write, so a caller-built list cannot persist more than the limit.
        pending.takeLast(MAX_DM_PENDING_DRAFTS_PER_PEER).forEach { draft ->
            array.put(JSONObject().put("local_id", draft.localId).put("body", draft.body))
        }
        return array.toString()
    }

    /** Menentukan apakah pengguna boleh mengirim DM. */
    suspend fun canSendDm(): Boolean {
        // Decides from one snapshot, in order: stored permission, then admin role, then active
        // custom id flag, then expiry date.
        val prefs = context.dataStore.data.first()
        // Prioritas: nilai izin kirim DM yang tersimpan.
        prefs[KEY_DM_CAN_SEND]?.let { return it }
        // Fallback: turunkan dari role dan status custom id.
        val role = (prefs[KEY_ROLE] ?: "user").lowercase().trim()
        // The role is lowercased and trimmed, so " Admin " counts as admin. A missing role is
        // treated as "user".
        if (role == "admin" || role == "admin_global") return true
        if (prefs[KEY_CUSTOM_ID_ACTIVE] == true) return true
        // Reached only when nothing above granted sending; an expiry date in the future still
        // allows it.
        return isCustomIdExpireActive(prefs[KEY_CUSTOM_ID_EXPIRE])
    }

    /**
     * Returns true at the first parser that yields a moment after now. A parse that yields a past
     * time does not end the search; the next parser is still tried. Blank or unparseable input
     * gives false.
     */
    internal fun isCustomIdExpireActive(expireStr: String?): Boolean {
        if (expireStr.isNullOrBlank()) return false
        val raw = expireStr.trim()
        val nowMs = System.currentTimeMillis()

        // --- Coba parse sebagai ISO8601 dengan timezone (Instant) ---
        try {
            // The java.time parsers need API 26; on older devices only the SimpleDateFormat list
            // below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val instant = java.time.Instant.parse(raw)
                if (instant.toEpochMilli() > nowMs) return true
            }
        } catch (_: Exception) {}

        // --- Coba parse sebagai "yyyy-MM-dd HH:mm:ss" tanpa timezone (anggap WIB) ---
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val fmt = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
                // take(19) cuts off fractions and offsets, and the space becomes T, so "yyyy-MM-dd
                // HH:mm:ss.SSS" text is parsed as "yyyy-MM-ddTHH:mm:ss".
                val ldt = java.time.LocalDateTime.parse(raw.take(19).replace(' ', 'T'), fmt)
                // Treat as Asia/Jakarta (UTC+7)
                val epochMs = ldt.atZone(java.time.ZoneId.of("Asia/Jakarta"))
                    .toInstant().toEpochMilli()
                if (epochMs > nowMs) return true
            }
        } catch (_: Exception) {}

        // --- Fallback: format umum Android ---
        val formats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss",
            "dd-MM-yyyy HH.mm.ss",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH.mm.ss",
            "yyyy-MM-dd"
        )
        // Patterns are tried in order. SimpleDateFormat.parse(String) may stop before the end of
        // the text, so the final "yyyy-MM-dd" accepts any text that starts with a date, read as
        // midnight in the device zone.
        for (fmt in formats) {
            try {
                val sdf = java.text.SimpleDateFormat(fmt, java.util.Locale.US)
                when {
                    // Day-first patterns are read in the Asia/Jakarta zone and patterns ending in
                    // a literal Z in UTC; the rest use the device's default zone.
                    fmt.startsWith("dd") -> sdf.timeZone = java.util.TimeZone.getTimeZone("Asia/Jakarta")
                    fmt.endsWith("'Z'")  -> sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    // format lain: zona waktu default perangkat
                }
                val expireDate = sdf.parse(raw)
                // A parse that returns null or a past date moves on to the next pattern.
                if (expireDate != null && expireDate.time > nowMs) return true
            } catch (_: Exception) { }
        }

        // No parser produced a future time.
        return false
    }

    /**
     * Both parts must be non-blank; the two reads each take a fresh snapshot.
     */
    suspend fun isDmPinEnabled(): Boolean {
        return !context.dataStore.data.first()[KEY_DM_PIN_HASH].isNullOrBlank() &&
            !context.dataStore.data.first()[KEY_DM_PIN_SALT].isNullOrBlank()
    }

    suspend fun setDmPin(pin: String): Boolean {
        // The whole string must be 4 to 8 ASCII digits: "1234" passes, while "12a4" and "123"
        // return false with nothing written.
        if (!pin.matches(Regex("\\d{4,8}"))) return false
        // A new 16-byte random salt on every set means the same PIN stores a different hash each
        // time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // PBKDF2 with many iterations is CPU-heavy, so it runs on the Default dispatcher instead
        // of the caller's.
        val hash = withContext(Dispatchers.Default) { pinHash(pin, salt) }
        // Salt and hash are written in one edit so they always match. Any old lock and failure
        // count are dropped with them.
        context.dataStore.edit(SetDmPin(salt, hash))
        return true
    }

    suspend fun clearDmPin() {
        // Removal happens in one edit through the Preferences extension.
        context.dataStore.edit { prefs ->
            prefs.clearDmPin()
        }
    }

    /**
     * Returns NotConfigured, Locked, Success or Incorrect, and reads the state from a single
     * snapshot before hashing.
     */
    suspend fun verifyDmPin(pin: String): DmPinCheck {
        val prefs = context.dataStore.data.first()
        // If either the hash or the salt is missing, the PIN counts as not configured.
        val storedHash = prefs[KEY_DM_PIN_HASH] ?: return DmPinCheck.NotConfigured
        val storedSalt = prefs[KEY_DM_PIN_SALT] ?: return DmPinCheck.NotConfigured

        val now = System.currentTimeMillis()
        val lockUntil = prefs[KEY_DM_PIN_LOCK_UNTIL] ?: 0L
        if (lockUntil > now) {
            // Remaining lock time, rounded up to whole seconds
            val seconds = ((lockUntil - now + 999L) / 1000L).toInt()
            return DmPinCheck.Locked(seconds)
        }

        // Base64.decode throws on malformed input; that case is reported as NotConfigured instead
        // of crashing.
        val salt = runCatching { Base64.decode(storedSalt, Base64.NO_WRAP) }.getOrNull()
            ?: return DmPinCheck.NotConfigured
        // Hashed with the stored salt, so a matching PIN reproduces the stored bytes.
        val incomingHash = withContext(Dispatchers.Default) { pinHash(pin, salt) }
        val expectedHash = runCatching { Base64.decode(storedHash, Base64.NO_WRAP) }.getOrNull()
            ?: return DmPinCheck.NotConfigured
        // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
        // byte.
        val matches = MessageDigest.isEqual(expectedHash, incomingHash)
        if (matches) {
            // A correct PIN resets the failure and lock state in its own edit before reporting
            // success.
            context.dataStore.edit { next -> clearDmPinLock(next) }
            return DmPinCheck.Success
        }

        // Each mismatch is counted; the fifth in a row writes a lock 30 seconds ahead and is
        // answered with Locked(30), the others with Incorrect.
        val lockedNow = Ref.BooleanRef()
        // The failure is recorded using the same now that was checked above, and the BooleanRef
        // carries out of the edit block whether this failure set a lock.
        context.dataStore.edit { next ->
            recordDmPinFailure(next, now, lockedNow)
        }
        // Either locked for the full 30 seconds or plainly incorrect.
        return if (lockedNow.element) DmPinCheck.Locked(30) else DmPinCheck.Incorrect
    }

    // PBKDF2 with SHA-256, falling back to SHA-1 where SHA-256 is unavailable.
    private fun pinHash(pin: String, salt: ByteArray): ByteArray {
        // 120000 iterations with a 256-bit output gives 32 bytes, which is the length stored as
        // the hash.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return try {
            // If the SHA-256 variant is unavailable, the SHA-1 variant is used. A PIN set with one
            // and checked with the other would not match.
            runCatching { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") }
                .getOrElse { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1") }
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the spec's copy of the PIN characters even when hashing throws.
            spec.clearPassword()
        }
    }
    // ── Voice Activated Transmission (VOX) preferences ─────────────────────

    suspend fun getVoxEnabled(): Boolean =
        context.dataStore.data.map { it[KEY_VOX_ENABLED] ?: false }.first()

    /**
     * getVoxEnabled treats an absent key as off.
     */
    suspend fun setVoxEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit(VoxEnabledEdit(enabled))

    /**
     * Default 0.5, clamped to 0..1 on read.
     */
    suspend fun getVoxSensitivity(): Float =
        context.dataStore.data
            .map { (it[KEY_VOX_SENSITIVITY] ?: 0.5f).coerceIn(0f, 1f) }
            .first()

    suspend fun setVoxSensitivity(value: Float): Preferences =
        context.dataStore.edit(VoxSensitivityEdit(value))

    /**
     * A stored 100 reads as 300 and 5000 as 3000; absent means 800.
     */
    suspend fun getVoxHangMs(): Int =
        context.dataStore.data
            .map { (it[KEY_VOX_HANG_MS] ?: 800).coerceIn(300, 3000) }
            .first()

    suspend fun setVoxHangMs(value: Int): Preferences =
        context.dataStore.edit(VoxHangMsEdit(value))

    // ── Channel preferences ──────────────────────────────────────────────────

    suspend fun getLastChannel(): Int =
        context.dataStore.data.map { it[KEY_LAST_CHANNEL] ?: -1 }.first()

    /**
     * getLastChannel returns -1 until a channel is saved.
     */
    suspend fun setLastChannel(channel: Int): Preferences =
        context.dataStore.edit(SetLastChannel(channel))

    /**
     * No stored mode reads as LOCATION_MODE_REAL.
     */
    suspend fun getLocationMode(): String =
        context.dataStore.data.first()[KEY_LOCATION_MODE] ?: LOCATION_MODE_REAL

    /**
     * Returns "" when absent, while the manualProvince flow emits null; the same split applies to
     * the city.
     */
    suspend fun getManualProvince(): String =
        context.dataStore.data.first()[KEY_MANUAL_PROVINCE] ?: ""

    suspend fun getManualCity(): String =
        context.dataStore.data.first()[KEY_MANUAL_CITY] ?: ""

    /**
     * Province and city are trimmed before they are written, and the mode and both names are
     * stored in one edit.
     */
    suspend fun saveLocationPrivacy(mode: String, province: String, city: String) {
        context.dataStore.edit { preferences ->
            preferences.saveLocationPrivacy(mode, province.trim(), city.trim())
        }
    }

    /**
     * Writes the whole location in one edit through the Preferences extension.
     */
    suspend fun saveRealLocation(location: LocationResult) {
        context.dataStore.edit { preferences ->
            preferences.writeRealLocation(location)
        }
    }

    /**
     * A separate writer from saveRealLocation, also run as a single edit.
     */
    suspend fun saveRealLocationCache(location: LocationResult) {
        context.dataStore.edit { preferences ->
            preferences.writeRealLocationCache(location)
        }
    }

    /**
     * Read the cached real location. Returns null when nothing usable
     * has been stored.
     */
    suspend fun getRealLocationCache(): LocationResult? {
        val prefs = context.dataStore.data.first()
        // A missing coordinate reads as 0.0, the same value used by the "nothing stored" check
        // below.
        val lat = prefs[KEY_REAL_LATITUDE] ?: 0.0
        val lng = prefs[KEY_REAL_LONGITUDE] ?: 0.0
        val fullAddress = cleanLocationPart(prefs[KEY_REAL_FULL_ADDRESS])
        val city = cleanLocationPart(prefs[KEY_REAL_CITY])
        val province = cleanLocationPart(prefs[KEY_REAL_PROVINCE])
        // Null only when both coordinates are exactly 0.0 and address, city and province are blank
        // after cleaning. Country, district, village and accuracy play no part in the check.
        if (lat == 0.0 && lng == 0.0 && fullAddress.isBlank() && city.isBlank() && province.isBlank()) {
            return null
        }
        // Arguments are positional, so their order must follow the LocationResult constructor.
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
        context.dataStore.edit(SetKeepScreenOn(enabled))

    /**
     * Written with its own edit object; it is read through keepScreenOnWhileTalking.
     */
    suspend fun setKeepScreenOnWhileTalking(enabled: Boolean): Preferences =
        context.dataStore.edit(SetKeepScreenOnWhileTalking(enabled))

    // ---------------------------------------------------------------------------
    // Auto-start radio
    // ---------------------------------------------------------------------------

    suspend fun setAutoStartRadio(enabled: Boolean): Preferences =
        context.dataStore.edit(SetAutoStartRadio(enabled))

    // ---------------------------------------------------------------------------
    // LCD color theme
    // ---------------------------------------------------------------------------

    suspend fun setLcdColor(color: String): Preferences =
        context.dataStore.edit(SetLcdColor(color))

    // ---------------------------------------------------------------------------
    // Body theme
    // ---------------------------------------------------------------------------

    suspend fun setBodyTheme(theme: String): Preferences =
        context.dataStore.edit(SetBodyTheme(theme))

    // ---------------------------------------------------------------------------
    // PTT / Message button visibility
    // ---------------------------------------------------------------------------

    suspend fun setHidePttButton(enabled: Boolean): Preferences =
        context.dataStore.edit(SetHidePttButton(enabled))

    /**
     * Returns the Preferences snapshot written by the edit, as the other setters here do.
     */
    suspend fun setHideMessageButton(enabled: Boolean): Preferences =
        context.dataStore.edit(SetHideMessageButton(enabled))

    // One-shot reads for the hardware push-to-talk settings.
    suspend fun getHwPttEnabled(): Boolean =
        context.dataStore.data.first()[KEY_HW_PTT_ENABLED] ?: false

    /**
     * getHwPttEnabled treats an absent key as off.
     */
    suspend fun setHwPttEnabled(enabled: Boolean): Preferences =
        context.dataStore.edit(SetHwPttEnabled(enabled))

    /**
     * 0 means no keycode has been mapped.
     */
    suspend fun getHwPttKeycode(): Int =
        context.dataStore.data.first()[KEY_HW_PTT_KEYCODE] ?: 0

    suspend fun setHwPttKeycode(keycode: Int): Preferences =
        context.dataStore.edit(SetHwPttKeycode(keycode))

    /**
     * Read back through hwPttOpenAppInBackground.
     */
    suspend fun setHwPttOpenApp(enabled: Boolean): Preferences =
        context.dataStore.edit(SetHwPttOpenApp(enabled))

    // ---------------------------------------------------------------------------
    // Public Messages read set
    // ---------------------------------------------------------------------------

    suspend fun getSeenPublicMessageIds(): Set<Long> {
        // Absent key gives an empty set.
        val raw = context.dataStore.data.first()[KEY_PUBLIC_MSG_SEEN] ?: return emptySet()
        // Tokens that do not parse are dropped and duplicates collapse, so "5, x,7,5" becomes {5,
        // 7}.
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
    }

    suspend fun addSeenPublicMessageId(id: Long) {
        // The read-modify-write runs inside one edit, so concurrent adds are applied one after
        // another rather than overwriting each other.
        context.dataStore.edit { prefs ->
            prefs.addSeenPublicMessageId(id)
        }
    }

    // ---------------------------------------------------------------------------
    // Battery optimization prompt
    // ---------------------------------------------------------------------------

    suspend fun isBatteryPromptDismissed(): Boolean {
        // The prompt counts as not dismissed until it is set.
        return context.dataStore.data.first()[KEY_BATTERY_PROMPT_DISMISSED] ?: false
    }

    suspend fun setBatteryPromptDismissed(dismissed: Boolean) {
        // The Preferences snapshot returned by edit is discarded here.
        context.dataStore.edit(SetBatteryPromptDismissed(dismissed))
    }

}
