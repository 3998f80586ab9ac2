/*
 * Holds the account fields and session tokens from a registration; needsLocation is false unless
 * set.
 */
package id.landefen.free.net

data class RegisterResult(
    val email: String,
    val name: String,
    val isVerified: Boolean,
    val locationText: String,
    val accessToken: String,
    val refreshToken: String,
    val wsToken: String,
    val accessExpiresAt: String,
    val needsLocation: Boolean = false
)
