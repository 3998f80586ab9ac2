/*
 * Clears the session, ignoring any failure, then always flags auth as expired.
 */
package id.landefen.free.data

internal suspend fun PttManager.clearSessionAndFlagExpired() {
    runCatching { store.clearSession() }
    _authExpired.value = true
}
