/*
 * Refreshes the stored real location from a new fix without erasing known details: each blank text
 * field falls back to the previously stored value, after cleaning. The active location is updated
 * only when the mode is not "manual", and there only non-blank text fields overwrite it. Unlike
 * writeRealLocation, it never changes the location mode.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeRealLocationCache(location: LocationResult) {
    // These values are computed before any writes, so the fallbacks read the old stored values.
    // For example, a blank city with a stored real city "X" keeps "X".
    val city = UserDataStore.cleanLocationPart(location.city)
        .ifBlank { UserDataStore.cleanLocationPart(this[UserDataStore.KEY_REAL_CITY]) }
    val province = UserDataStore.cleanLocationPart(location.province)
        .ifBlank { UserDataStore.cleanLocationPart(this[UserDataStore.KEY_REAL_PROVINCE]) }
    val fullAddress = UserDataStore.cleanLocationPart(location.fullAddress)
        .ifBlank { UserDataStore.cleanLocationPart(this[UserDataStore.KEY_REAL_FULL_ADDRESS]) }

    this[UserDataStore.KEY_REAL_LATITUDE] = location.latitude
    this[UserDataStore.KEY_REAL_LONGITUDE] = location.longitude
    this[UserDataStore.KEY_REAL_FULL_ADDRESS] = fullAddress
    this[UserDataStore.KEY_REAL_CITY] = city
    this[UserDataStore.KEY_REAL_PROVINCE] = province
    // Country has no fallback here, so a blank country clears the stored real country.
    this[UserDataStore.KEY_REAL_COUNTRY] = location.country
    this[UserDataStore.KEY_REAL_DISTRICT] = UserDataStore.cleanLocationPart(location.district)
        .ifBlank { UserDataStore.cleanLocationPart(this[UserDataStore.KEY_REAL_DISTRICT]) }
    this[UserDataStore.KEY_REAL_VILLAGE] = UserDataStore.cleanLocationPart(location.village)
        .ifBlank { UserDataStore.cleanLocationPart(this[UserDataStore.KEY_REAL_VILLAGE]) }
    // A zero or negative accuracy keeps the previous value.
    if (location.accuracy > 0) this[UserDataStore.KEY_REAL_ACCURACY] = location.accuracy

    // The active location follows the real one unless the user picked a manual location.
    if ((this[UserDataStore.KEY_LOCATION_MODE] ?: "real") != "manual") {
        this[UserDataStore.KEY_LATITUDE] = location.latitude
        this[UserDataStore.KEY_LONGITUDE] = location.longitude
        if (fullAddress.isNotBlank()) this[UserDataStore.KEY_FULL_ADDRESS] = fullAddress
        if (city.isNotBlank()) this[UserDataStore.KEY_CITY] = city
        if (province.isNotBlank()) this[UserDataStore.KEY_PROVINCE] = province
        if (location.country.isNotBlank()) this[UserDataStore.KEY_COUNTRY] = location.country
    }
}
