/*
 * Holds one channel activity event; every field except action and createdAtMs may be null.
 */
package id.landefen.free.net

data class ChannelActivityEntry(
    val action: String,
    val actorName: String?,
    val targetName: String?,
    val role: String?,
    val detailSummary: String? = null,
    val createdAtMs: Long
)
