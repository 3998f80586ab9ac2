/*
 * Saves the location privacy choice to the store, then forces an immediate location push.
 */
package id.landefen.free.data

suspend fun PttManager.applyLocationPrivacy(
    mode: String,
    province: String,
    city: String,
) {
    // A failed save is swallowed, so the location is still pushed.
    runCatching {
        PttManager.store.saveLocationPrivacy(mode, province, city)
    }
    PttManager.pushLocationNow(true)
}
