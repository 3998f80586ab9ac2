/*
 * Status value that defaults to not busy, no message, no error and an empty pendingEmail.
 */
package id.landefen.free.data

data class ProfileActionState(
    val busy: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val pendingEmail: String = ""
)
