/*
 * Holds one user's ban record; every field is required and non-null.
 */
package id.landefen.free.net

data class ChannelBanEntry(
    val userId: Int,
    val name: String,
    val email: String,
    val code: String,
    val reason: String
)
