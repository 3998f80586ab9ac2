/*
 * Persists a login result's profile and tokens, and, when device info is supplied, its device
 * details and location. Location fields go raw to both the active and real copies, without the
 * cleanLocationPart step used by the location writers. The location mode and the real district,
 * village and accuracy are left as they are.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences
import id.landefen.free.net.LoginResult

internal fun MutablePreferences.writeSession(result: LoginResult, deviceInfo: DeviceInfo?) {
    this[UserDataStore.KEY_NAME] = result.name
    this[UserDataStore.KEY_EMAIL] = result.email.lowercase().trim()
    this[UserDataStore.KEY_AVATAR_PATH] = result.avatarPath
    this[UserDataStore.KEY_ACCESS_TOKEN] = result.accessToken
    this[UserDataStore.KEY_REFRESH_TOKEN] = result.refreshToken
    this[UserDataStore.KEY_WS_TOKEN] = result.wsToken
    this[UserDataStore.KEY_IS_VERIFIED] = result.isVerified
    // With null device info, the previous device and location keys stay untouched and only the
    // session fields change.
    if (deviceInfo != null) {
        this[UserDataStore.KEY_ANDROID_ID] = deviceInfo.androidId
        this[UserDataStore.KEY_ANDROID_VERSION] = deviceInfo.androidVersion
        this[UserDataStore.KEY_BRAND] = deviceInfo.brand
        this[UserDataStore.KEY_MODEL] = deviceInfo.model
        this[UserDataStore.KEY_LATITUDE] = deviceInfo.latitude
        this[UserDataStore.KEY_LONGITUDE] = deviceInfo.longitude
        this[UserDataStore.KEY_FULL_ADDRESS] = deviceInfo.fullAddress
        this[UserDataStore.KEY_CITY] = deviceInfo.city
        this[UserDataStore.KEY_PROVINCE] = deviceInfo.province
        this[UserDataStore.KEY_COUNTRY] = deviceInfo.country
        this[UserDataStore.KEY_REAL_LATITUDE] = deviceInfo.latitude
        this[UserDataStore.KEY_REAL_LONGITUDE] = deviceInfo.longitude
        this[UserDataStore.KEY_REAL_FULL_ADDRESS] = deviceInfo.fullAddress
        this[UserDataStore.KEY_REAL_CITY] = deviceInfo.city
        this[UserDataStore.KEY_REAL_PROVINCE] = deviceInfo.province
        this[UserDataStore.KEY_REAL_COUNTRY] = deviceInfo.country
    }
}
