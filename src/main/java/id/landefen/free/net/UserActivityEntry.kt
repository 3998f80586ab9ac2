/*
 * Holds one user action with optional target, channel, detail and timestamp.
 */
package id.landefen.free.net

data class UserActivityEntry(
    val action: String,
    val targetName: String?,
    val channelNumber: Int?,
    val detailValue: String?,
    val createdAtMs: Long
)
