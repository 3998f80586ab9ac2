package id.landefen.free.dm

/** Metadata for the optional media payload of a DM. */
data class DmMediaInfo(
    val kind: DmMediaKind = DmMediaKind.TEXT,
    val mediaId: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    val durationMs: Long? = null,
    val url: String? = null,
)
