/*
 * Sealed set of authentication states: object members mark phases with no data, and data classes
 * carry the name, email or message that each outcome needs.
 */
package id.landefen.free.data

sealed class AuthState {
    object Idle          : AuthState()
    object CheckingEmail : AuthState()
    object Loading       : AuthState()
    data class NeedsLocation(val name: String) : AuthState()
    data class Success(val name: String)       : AuthState()
    data class Error(val message: String)      : AuthState()
    data class EmailNotFound(val email: String) : AuthState()
    /**
     * appealStatus defaults to "none" when the caller gives no appeal status.
     */
    data class Blocked(val email: String, val message: String, val appealStatus: String = "none") : AuthState()
    data class AppealSent(val email: String) : AuthState()
    // Menunggu verifikasi email
    data class Unverified(val email: String, val message: String) : AuthState()
    data class VerificationSent(val email: String) : AuthState()
    data class Registered(val email: String) : AuthState()
}
