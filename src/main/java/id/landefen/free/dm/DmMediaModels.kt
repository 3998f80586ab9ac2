/*
 * Builds DmMediaInfo from one message object, returning defaults for any message_type other than
 * audio or image.
 */
package id.landefen.free.dm

fun parseDmMedia(json: DmJson): DmMediaInfo {
    val kind = when (json.optString("message_type").trim().lowercase()) {
        "audio" -> DmMediaKind.AUDIO
        "image" -> DmMediaKind.IMAGE
        else -> DmMediaKind.TEXT
    }
    if (kind == DmMediaKind.TEXT) {
        return DmMediaInfo()
    }
    // Blank strings become null; a missing or null size or duration gives null, size must be
    // positive and duration non-negative.
    return DmMediaInfo(
        kind = kind,
        mediaId = json.optString("media_id").trim().takeIf { it.isNotBlank() },
        mime = json.optString("media_mime").trim().takeIf { it.isNotBlank() },
        size = json.takeIf { it.has("media_size") && !it.isNull("media_size") }
            ?.optLong("media_size")
            ?.takeIf { it > 0L },
        durationMs = json.takeIf { it.has("media_duration_ms") && !it.isNull("media_duration_ms") }
            ?.optLong("media_duration_ms")
            ?.takeIf { it >= 0L },
        url = json.optString("media_url").trim().takeIf { it.isNotBlank() }
    )
}
