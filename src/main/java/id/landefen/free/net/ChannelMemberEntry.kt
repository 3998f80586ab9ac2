/*
 * Holds one channel member; adminRank may be left out and then defaults to null.
 */
package id.landefen.free.net

data class ChannelMemberEntry(
    val userId: Int,
    val name: String,
    val email: String,
    val code: String,
    val role: String,
    val adminRank: String? = null
)
