/*
 * Applies friendship status updates for the open peer. It marks friendship as confirmed, treats
 * any status other than FRIENDS as not friends, redraws the banner and warns with a toast on loss.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class FriendEventCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.FriendEvent> {
    override suspend fun emit(value: PttManager.FriendEvent) {
        if (value.peerId != activity.peerId) return
        activity.friendshipConfirmed = true
        activity.areFriends = value.status == "FRIENDS"
        activity.applyBanner()
        if (!activity.areFriends) {
            activity.toast("Kalian sudah tidak berteman. Pengiriman pesan dinonaktifkan.")
        }
    }
}
