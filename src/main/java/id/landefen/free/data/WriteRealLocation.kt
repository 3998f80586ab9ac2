/*
 * Writes a resolved location into both the active location keys and the stored real location keys,
 * and switches the location mode to "real". The real copy receives the same values as the active
 * one, plus district, village and accuracy.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeRealLocation(location: LocationResult) {
    this[UserDataStore.KEY_LOCATION_MODE] = "real"
    this[UserDataStore.KEY_LATITUDE] = location.latitude
    this[UserDataStore.KEY_LONGITUDE] = location.longitude
    this[UserDataStore.KEY_FULL_ADDRESS] = location.fullAddress
    // City, district and village pass through cleanLocationPart, while province and country are
    // stored unchanged in both copies.
    this[UserDataStore.KEY_CITY] = UserDataStore.cleanLocationPart(location.city)
    this[UserDataStore.KEY_PROVINCE] = location.province
    this[UserDataStore.KEY_COUNTRY] = location.country
    this[UserDataStore.KEY_REAL_LATITUDE] = location.latitude
    this[UserDataStore.KEY_REAL_LONGITUDE] = location.longitude
    this[UserDataStore.KEY_REAL_FULL_ADDRESS] = location.fullAddress
    this[UserDataStore.KEY_REAL_CITY] = UserDataStore.cleanLocationPart(location.city)
    this[UserDataStore.KEY_REAL_PROVINCE] = location.province
    // A blank country keeps the previously stored real country, or an empty string if none exists.
    // The active country above gets no such fallback.
    this[UserDataStore.KEY_REAL_COUNTRY] = location.country.ifBlank { this[UserDataStore.KEY_REAL_COUNTRY].orEmpty() }
    this[UserDataStore.KEY_REAL_DISTRICT] = UserDataStore.cleanLocationPart(location.district)
    this[UserDataStore.KEY_REAL_VILLAGE] = UserDataStore.cleanLocationPart(location.village)
    // Accuracy is stored even when zero, unlike writeRealLocationCache.
    this[UserDataStore.KEY_REAL_ACCURACY] = location.accuracy
}
