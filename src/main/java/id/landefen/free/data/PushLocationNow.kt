/*
 * Sends a location JSON to the server only while connected and permitted, then mirrors the sent
 * location into the own member entry and the stored profile; a mutex keeps pushes from
 * overlapping.
 */
package id.landefen.free.data

import id.landefen.free.net.ServerProfile
import kotlinx.coroutines.sync.withLock

/**
 * Dorong lokasi ke server segera.
 * @param useFreshGps diteruskan ke buildLocationJson.
 */
suspend fun PttManager.pushLocationNow(useFreshGps: Boolean = true) {
    if (PttManager._connState.value != PttConnectionState.CONNECTED) return
    if (!hasUserPermission("location")) return
    // Serializes pushes so that a send and its profile update finish before the next push starts.
    PttManager.locationPushMutex.withLock {
        val json = buildLocationJson(useFreshGps) ?: return
        PttManager.client?.sendLocation(json)
        val pushedLoc = publicLocationDisplay(json)
        updateSelfMemberLocation(pushedLoc)
        // Failures while copying into the profile are swallowed, after the send has already
        // happened.
        runCatching {
            val city = json.optString("city")
            val prov = json.optString("prov")
            val loc = json.optString("loc")
            val mode = json.optString("mode").ifBlank { null }
            // Coordinates are kept only outside manual mode: mode "manual" with lat present still
            // yields a null latitude.
            val lat = if (mode != "manual" && json.has("lat")) json.optDouble("lat") else null
            val lng = if (mode != "manual" && json.has("lng")) json.optDouble("lng") else null
            if (city.isNotBlank() || prov.isNotBlank() || loc.isNotBlank()) {
                PttManager.store.updateProfileFromServer(
                    ServerProfile(
                        locationText = pushedLoc.ifBlank { loc },
                        city = city,
                        province = prov,
                        locationMode = mode,
                        latitude = lat,
                        longitude = lng,
                        fullAddress = loc,
                    ),
                )
            }
        }
    }
}
