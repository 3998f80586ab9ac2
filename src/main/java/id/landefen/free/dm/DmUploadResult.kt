/*
 * Carries the fields describing one uploaded DM media item.
 */
package id.landefen.free.dm

data class DmUploadResult(
    val mediaId: String,
    val uploadToken: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val durationMs: Long?
)
