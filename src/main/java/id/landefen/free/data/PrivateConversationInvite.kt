/*
 * Immutable invite value holding a room id string, the sender's id and name, and a channel number.
 */
package id.landefen.free.data

data class PrivateConversationInvite(
    val roomId: String,
    val fromId: Int,
    val fromName: String,
    val channel: Int
)
