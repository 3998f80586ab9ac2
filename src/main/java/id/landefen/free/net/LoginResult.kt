/*
 * Bundles a login's user details, three tokens and expiry; avatarPath and needsLocation have
 * defaults.
 */
package id.landefen.free.net

data class LoginResult(
    val email: String,
    val name: String,
    val isVerified: Boolean,
    val locationText: String,
    val accessToken: String,
    val refreshToken: String,
    val wsToken: String,
    val accessExpiresAt: String,
    val avatarPath: String = "",
    val needsLocation: Boolean = false
)
