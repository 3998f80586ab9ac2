/*
 * Holds a busy flag, an optional message and whether that message is an error.
 */
package id.landefen.free.data

data class AdminChannelActionState(
    val busy: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
)
