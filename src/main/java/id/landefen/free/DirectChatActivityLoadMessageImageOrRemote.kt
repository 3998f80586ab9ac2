/*
 * Picks the bitmap for a direct-message image. A non-blank local URI string is decoded first, and
 * the remote loader for the message and media id is the fallback.
 */
package id.landefen.free

import android.graphics.Bitmap
import android.net.Uri

/**
 * Decodes the message image from its local URI when one is set, otherwise loads it remotely.
 */
internal suspend fun DirectChatActivity.loadMessageImageOrRemote(
    local: String?,
    m: DirectChatActivity.Msg,
    mediaId: String,
    url: String,
): Bitmap? {
    // A null from the local decode falls through to the remote load instead of being returned.
    if (!local.isNullOrBlank()) {
        imageProcessor.decodeLocal(Uri.parse(local))?.let { return it }
    }
    return loadRemoteMessageBitmap(m, mediaId, url)
}
