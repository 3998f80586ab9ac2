/*
 * Saves the verified flag and silently drops any exception the store throws.
 */
package id.landefen.free.data

internal suspend fun PttManager.storeVerified(verified: Boolean) {
    try { store.setIsVerified(verified) } catch (_: Exception) { }
}
