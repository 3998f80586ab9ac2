/*
 * Loads a message's media through DmMediaLoader, using that message's MIME type and the activity's
 * cacheDir.
 */
package id.landefen.free

import id.landefen.free.dm.DmMediaLoader

internal suspend fun DirectChatActivity.loadMediaFile(tok: String, mediaId: String, m: DirectChatActivity.Msg) =
    DmMediaLoader.load(tok, mediaId, m.mediaMime, cacheDir)
