/*
 * Retrying repeats exactly the loadMediaFile call, with the same mime and cacheDir passed to
 * DmMediaLoader.load.
 */
package id.landefen.free

import id.landefen.free.dm.DmMediaLoader

internal suspend fun DirectChatActivity.retryMediaFile(
    tok: String,
    mediaId: String,
    m: DirectChatActivity.Msg,
) = DmMediaLoader.load(tok, mediaId, m.mediaMime, cacheDir)
