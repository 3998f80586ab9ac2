/*
 * Merges a server profile into local preferences, writing only the fields the server sent. It sets
 * name, email, role, custom-ID state, public profile and DM flags first. Location is then kept in
 * two sets. The active keys hold the location this device uses. The real_* shadow keys hold the
 * true location. The location mode decides how the active and shadow values are filled.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

import id.landefen.free.net.ServerProfile

/**
 * Terapkan profil dari server ke preferensi lokal.
 * Hanya field yang dikirim (non-null) yang ditulis.
 *
 * Aturan lokasi: bawa DUA set —
 *   - AKTIF  → kunci lokasi utama (real/manual), dipakai device ini.
 *   - ASLI   → shadow real_*, menyimpan lokasi asli walau pilihan manual
 *     TANPA mengotori lokasi aktif.
 * Di luar mode manual, mirror juga data aktifnya ke shadow sebagai fallback.
 */
internal fun applyProfileFromServer(p: MutablePreferences, prof: ServerProfile, store: UserDataStore) {
    prof.name?.takeIf { it.isNotBlank() }?.let { p[UserDataStore.KEY_NAME] = it }
    prof.email?.takeIf { it.isNotBlank() }?.let { p[UserDataStore.KEY_EMAIL] = it.lowercase().trim() }
    prof.role?.takeIf { it.isNotBlank() }?.let { p[UserDataStore.KEY_ROLE] = it.lowercase().trim() }
    if (prof.customIdActive != null || prof.customIdExpireAt != null) {
        prof.customIdExpireAt?.let { p[UserDataStore.KEY_CUSTOM_ID_EXPIRE] = it }
        // If the server omits the flag, activity is derived through store.isCustomIdExpireActive
        // from the new expiry, or else the one already stored.
        val active = prof.customIdActive ?: store.isCustomIdExpireActive(prof.customIdExpireAt ?: p[UserDataStore.KEY_CUSTOM_ID_EXPIRE])
        p[UserDataStore.KEY_CUSTOM_ID_ACTIVE] = active
        // A plain false with no expiry clears the stored expiry to an empty string.
        if (prof.customIdActive == false && prof.customIdExpireAt == null) {
            p[UserDataStore.KEY_CUSTOM_ID_EXPIRE] = ""
        }
    }

    // Profil publik server
    prof.bio?.let { p[UserDataStore.KEY_BIO] = it }
    prof.avatarPath?.let { p[UserDataStore.KEY_AVATAR_PATH] = it }
    prof.isVerified?.let { p[UserDataStore.KEY_IS_VERIFIED] = it }

    // DM eligibility & trial
    prof.dmEnabled?.let { p[UserDataStore.KEY_DM_ENABLED] = it }
    prof.dmCanSend?.let { p[UserDataStore.KEY_DM_CAN_SEND] = it }
    prof.dmTrialState?.let { p[UserDataStore.KEY_DM_TRIAL_STATE] = it }
    prof.dmTrialExpireAt?.let { p[UserDataStore.KEY_DM_TRIAL_EXPIRE] = it }

    // Only "real" or "manual" is accepted. Any other value leaves the stored mode untouched, and
    // aktifMode becomes null, which counts as non-manual below.
    val aktifMode = prof.locationMode?.takeIf { it == "real" || it == "manual" }
    aktifMode?.let { p[UserDataStore.KEY_LOCATION_MODE] = it }

    // ---- Shadow RealLocation (dari field real_*; di luar mode manual, mirror data aktif) ----
    val rLat = prof.realLatitude ?: if (aktifMode != "manual") prof.latitude else null
    val rLng = prof.realLongitude ?: if (aktifMode != "manual") prof.longitude else null
    val rAddr = UserDataStore.cleanLocationPart(
        prof.realFullAddress ?: if (aktifMode != "manual") (prof.fullAddress ?: prof.locationText) else null
    )
    val rCity = UserDataStore.cleanLocationPart(prof.realCity ?: if (aktifMode != "manual") prof.city else null)
    val rProv = UserDataStore.cleanLocationPart(prof.realProvince ?: if (aktifMode != "manual") prof.province else null)
    // The shadow is touched only if at least one part is present, so a manual profile without
    // real_* fields keeps the previous real location.
    val rAny = rLat != null || rLng != null || rAddr.isNotBlank() || rCity.isNotBlank() || rProv.isNotBlank()
    if (rAny) {
        rLat?.let { p[UserDataStore.KEY_REAL_LATITUDE] = it }
        rLng?.let { p[UserDataStore.KEY_REAL_LONGITUDE] = it }
        // Once rAny holds, address, city and province are written even when blank, clearing older
        // shadow values.
        p[UserDataStore.KEY_REAL_FULL_ADDRESS] = rAddr
        p[UserDataStore.KEY_REAL_CITY] = rCity
        p[UserDataStore.KEY_REAL_PROVINCE] = rProv
        // The shadow country comes from the plain country field; there is no real_* country field.
        prof.country?.let { p[UserDataStore.KEY_REAL_COUNTRY] = it }
        prof.realDistrict?.let { p[UserDataStore.KEY_REAL_DISTRICT] = UserDataStore.cleanLocationPart(it) }
        prof.realVillage?.let { p[UserDataStore.KEY_REAL_VILLAGE] = UserDataStore.cleanLocationPart(it) }
        prof.realAccuracy?.let { p[UserDataStore.KEY_REAL_ACCURACY] = it }
    }

    // ---- Lokasi AKTIF ----
    if (aktifMode == "manual") {
        val city = UserDataStore.cleanLocationPart(prof.city)
        val prov = UserDataStore.cleanLocationPart(prof.province)
        // Falls back to joining the non-blank parts. For example, city "Bandung" and a blank
        // province give "Bandung".
        val full = prof.locationText?.takeIf { it.isNotBlank() }
            ?: listOf(city, prov).filter { it.isNotBlank() }.joinToString(", ")
        p[UserDataStore.KEY_CITY] = city
        p[UserDataStore.KEY_PROVINCE] = prov
        p[UserDataStore.KEY_FULL_ADDRESS] = full
        // Manual mode zeroes the coordinates and empties the country, so no earlier GPS fix stays
        // in the active set.
        p[UserDataStore.KEY_LATITUDE] = 0.0
        p[UserDataStore.KEY_LONGITUDE] = 0.0
        p[UserDataStore.KEY_COUNTRY] = ""
        p[UserDataStore.KEY_MANUAL_PROVINCE] = prov
        p[UserDataStore.KEY_MANUAL_CITY] = city
    } else {
        // Outside manual mode, only fields that were sent overwrite the active location.
        prof.latitude?.let { p[UserDataStore.KEY_LATITUDE] = it }
        prof.longitude?.let { p[UserDataStore.KEY_LONGITUDE] = it }
        prof.fullAddress?.let { p[UserDataStore.KEY_FULL_ADDRESS] = UserDataStore.cleanLocationPart(it) }
        prof.city?.let { p[UserDataStore.KEY_CITY] = UserDataStore.cleanLocationPart(it) }
        prof.province?.let { p[UserDataStore.KEY_PROVINCE] = UserDataStore.cleanLocationPart(it) }
        prof.country?.let { p[UserDataStore.KEY_COUNTRY] = it }
        val cleanLocation = UserDataStore.cleanLocationPart(prof.locationText)
        // locationText fills the full address only when the server sent no fullAddress.
        if (prof.fullAddress == null && cleanLocation.isNotBlank()) {
            p[UserDataStore.KEY_FULL_ADDRESS] = cleanLocation
        }
    }
}
