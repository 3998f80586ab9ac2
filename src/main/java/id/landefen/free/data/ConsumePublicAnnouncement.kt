/*
 * Marks an announcement consumed, storing its id locally only for items in "once" mode.
 */
package id.landefen.free.data

import id.landefen.free.net.AnnouncementItem
import id.landefen.free.net.RakomApi

suspend fun AuthViewModel.consumePublicAnnouncement(item: AnnouncementItem) {
    if (item.mode == "once") {
        store.addSeenPublicMessageId(item.id)
    }
    // Only logged-in users also report it as seen to the server, using their token.
    if (store.isLoggedIn()) {
        runAuthedRequest { token ->
            RakomApi.markAnnouncementSeen(token, item.id)
        }
    }
}
