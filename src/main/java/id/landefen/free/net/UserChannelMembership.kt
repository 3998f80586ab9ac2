/*
 * Holds a user's role in one channel, with an optional admin rank.
 */
package id.landefen.free.net

data class UserChannelMembership(
    val channelNumber: Int,
    val role: String,
    val adminRank: String? = null
)
