/*
 * Saves the location mode and the manual province and city in one edit; in manual mode it also
 * overwrites the active location fields.
 */
package id.landefen.free.data

// Tulis semua mutasi lokasi sekaligus dalam satu edit().
internal fun androidx.datastore.preferences.core.MutablePreferences.saveLocationPrivacy(
    mode: String,
    province: String,
    city: String,
) {
    // The manual values are written whatever the mode, so they are kept even when another mode is
    // chosen.
    this[UserDataStore.KEY_LOCATION_MODE] = mode
    this[UserDataStore.KEY_MANUAL_PROVINCE] = province
    this[UserDataStore.KEY_MANUAL_CITY] = city
    if (mode == "manual") {
        this[UserDataStore.KEY_CITY] = city
        this[UserDataStore.KEY_PROVINCE] = province
        // Blank parts are dropped, so city " A " with a blank province gives "A".
        this[UserDataStore.KEY_FULL_ADDRESS] = listOf(city, province)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(", ")
        // Coordinates are set to 0.0, so earlier values are not kept alongside the manually chosen
        // place.
        this[UserDataStore.KEY_LATITUDE] = 0.0
        this[UserDataStore.KEY_LONGITUDE] = 0.0
        this[UserDataStore.KEY_COUNTRY] = ""
    }
}
