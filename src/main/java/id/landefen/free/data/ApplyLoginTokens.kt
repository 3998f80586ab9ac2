/*
 * Writes the tokens and basic identity from a login result into preferences. Tokens and the
 * verified flag are always overwritten; email and name are written only when not blank.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

import id.landefen.free.net.LoginResult

/** Simpan token & data identitas dasar. */
internal fun applyLoginTokens(p: MutablePreferences, r: LoginResult) {
    p[UserDataStore.KEY_ACCESS_TOKEN] = r.accessToken
    p[UserDataStore.KEY_REFRESH_TOKEN] = r.refreshToken
    p[UserDataStore.KEY_WS_TOKEN] = r.wsToken
    // The email is stored lowercased and trimmed, the same form the profile sync writes.
    if (r.email.isNotBlank()) p[UserDataStore.KEY_EMAIL] = r.email.lowercase().trim()
    if (r.name.isNotBlank()) p[UserDataStore.KEY_NAME] = r.name
    p[UserDataStore.KEY_IS_VERIFIED] = r.isVerified
}
