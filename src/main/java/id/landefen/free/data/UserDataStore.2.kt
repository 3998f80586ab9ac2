package id.landefen.free.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import id.landefen.free.audio.PttAudioMode
import id.landefen.free.net.LoginResult
import id.landefen.free.net.ServerProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Wraps the app's preferences DataStore. Every write goes through DataStore edit, which applies
 * the change atomically and suspends until it is persisted.
 */
class UserDataStore(private val context: Context) {
  suspend fun saveSession(result: LoginResult, deviceInfo: DeviceInfo? = null) {
    // deviceInfo defaults to null so callers without device details can still save a session.
    context.dataStore.edit(UserDataStoreSaveSession2(result, deviceInfo))
  }

  suspend fun updateTokens(result: LoginResult) {
    context.dataStore.edit(UserDataStoreUpdateTokens2(result))
  }

  suspend fun updateProfileFromServer(profile: ServerProfile) {
    // Passes this store along with the profile, so the edit can reach this instance while it runs.
    context.dataStore.edit(UserDataStoreUpdateProfile2(profile, this))
  }

  /**
   * Each of these flows is built once per instance from the store's data flow.
   */
  val isVerifiedFlow: Flow<Boolean> = SpecialMap1(context.dataStore.data)

  val dmEnabledFlow: Flow<Boolean> = SpecialMap2(context.dataStore.data)

  private val verifyOtpSentAtFlow: Flow<Long> = SpecialMap3(context.dataStore.data)

  private val verifyOtpEmailFlow: Flow<String?> = SpecialMap4(context.dataStore.data)

  private val audioModeFlow: Flow<PttAudioMode> = SpecialMap5(context.dataStore.data)

  private val remoteLoudnessMbFlow: Flow<Int> = SpecialMap6(context.dataStore.data)

  private val micGainFlow: Flow<Float?> = SpecialMap7(context.dataStore.data)

  private val playbackQueueFramesFlow: Flow<Int> = SpecialMap8(context.dataStore.data)

  private val stereoCaptureFlow: Flow<Boolean> = SpecialMap9(context.dataStore.data)

  private val audioProfileFlow: Flow<Int?> = SpecialMap10(context.dataStore.data)

  private val audioProcessFlow: Flow<Boolean> = SpecialMap11(context.dataStore.data)

  private val audioQualityHighFlow: Flow<Boolean> = SpecialMap12(context.dataStore.data)

  private val useBluetoothMicFlow: Flow<Boolean> = SpecialMap13(context.dataStore.data)

  private val meEndToneVolumeFlow: Flow<Float> = SpecialMap14(context.dataStore.data)

  private val remoteEndToneVolumeFlow: Flow<Float> = SpecialMap15(context.dataStore.data)

  private val meEndToneFileFlow: Flow<String?> = SpecialMap16(context.dataStore.data)

  private val remoteEndToneFileFlow: Flow<String?> = SpecialMap17(context.dataStore.data)

  private val startToneVolumeFlow: Flow<Float> = SpecialMap18(context.dataStore.data)

  private val pttIntroEnabledFlow: Flow<Boolean> = SpecialMap19(context.dataStore.data)

  private val pttIntroSendRemoteFlow: Flow<Boolean> = SpecialMap20(context.dataStore.data)

  private val pttIntroFileFlow: Flow<String?> = SpecialMap21(context.dataStore.data)

  private val headsetPttToneVolumeFlow: Flow<Float> = SpecialMap22(context.dataStore.data)

  private val hwPttEnabledFlow: Flow<Boolean> = SpecialMap23(context.dataStore.data)

  private val hwPttKeycodeFlow: Flow<Int?> = SpecialMap24(context.dataStore.data)

  private val hwPttOpenAppFlow: Flow<Boolean> = SpecialMap25(context.dataStore.data)

  private val keepScreenOnFlow: Flow<Boolean> = SpecialMap26(context.dataStore.data)

  private val keepScreenOnWhileTalkingFlow: Flow<Boolean> = SpecialMap27(context.dataStore.data)

  private val autoStartRadioFlow: Flow<Boolean> = SpecialMap28(context.dataStore.data)

  private val hidePttButtonFlow: Flow<Boolean> = SpecialMap29(context.dataStore.data)

  private val hideMessageButtonFlow: Flow<Boolean> = SpecialMap30(context.dataStore.data)

  private val lcdColorFlow: Flow<String?> = SpecialMap31(context.dataStore.data)

  private val bodyThemeFlow: Flow<String?> = SpecialMap32(context.dataStore.data)

  private val pttToggleModeFlow: Flow<Boolean> = SpecialMap33(context.dataStore.data)

  private val connectToneEnabledFlow: Flow<Boolean> = SpecialMap34(context.dataStore.data)

  private val dmNotificationsFlow: Flow<Boolean> = SpecialMap35(context.dataStore.data, this)

  private val voxEnabledFlow: Flow<Boolean> = SpecialMap36(context.dataStore.data)

  private val voxSensitivityFlow: Flow<Float?> = SpecialMap37(context.dataStore.data)

  private val voxHangMsFlow: Flow<Int?> = SpecialMap38(context.dataStore.data)

  private val locationModeFlow: Flow<String?> = SpecialMap39(context.dataStore.data)

  private val darkModeFlow: Flow<Boolean> = SpecialMap40(context.dataStore.data)

  private val radioThemeFlow: Flow<RadioTheme?> = SpecialMap41(context.dataStore.data)

  suspend fun getAccessToken(): String? {
    // first() takes a single snapshot, so later token changes are not seen. Collect a flow to
    // follow updates. Returns null when nothing is stored under the key.
    return context.dataStore.data.first().get(KEY_ACCESS_TOKEN)
  }

  suspend fun getRefreshToken(): String? {
    return context.dataStore.data.first().get(KEY_REFRESH_TOKEN)
  }

  suspend fun getWsToken(): String? {
    return context.dataStore.data.first().get(KEY_WS_TOKEN)
  }

  suspend fun getIsVerified(): Boolean {
    // An absent key reads as false, so a user with no saved session counts as unverified.
    return context.dataStore.data.first().get(KEY_IS_VERIFIED) ?: false
  }

  suspend fun setIsVerified(verified: Boolean): Preferences {
    // edit returns the preferences as they stand after the write, so callers can read back the
    // stored value.
    return context.dataStore.edit(UserDataStoreSetIsVerified2(verified))
  }

  companion object {
    /**
     * These names are the keys stored on disk. Renaming one leaves values saved under the old name
     * unread.
     */
    private val KEY_ACCESS_TOKEN = stringPreferencesKey("session_access_token")
    private val KEY_REFRESH_TOKEN = stringPreferencesKey("session_refresh_token")
    private val KEY_WS_TOKEN = stringPreferencesKey("session_ws_token")
    private val KEY_IS_VERIFIED = booleanPreferencesKey("session_is_verified")
  }
}
