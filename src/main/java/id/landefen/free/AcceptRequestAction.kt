/*
 * Accepts the pending request from conv's peer through PttManager.dmApiCall with
 * AcceptRequestApiCall. On success it marks the peer FRIENDS, switches the activity to the CHATS
 * tab, reloads the inbox and opens the chat. On error it shows the message as a toast.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

import kotlinx.coroutines.CoroutineScope

class AcceptRequestAction(
    private val conv: DmInboxActivity.Conv,
    private val activity: DmInboxActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
            when(val r = PttManager.dmApiCall(AcceptRequestApiCall(conv))) {
                is ApiResult.Success -> {
                    // Simpan status FRIENDS global.
                    PttManager.rememberFriendshipStatus(conv.peerId, "FRIENDS")
                    // Lowers the request count by one, clamped so it never drops below zero; a
                    // count of 0 stays 0.
                    activity.requestCount = (activity.requestCount - 1).coerceAtLeast(0)
                    activity.activeTab = DmInboxActivity.InboxTab.CHATS
                    activity.refreshTabs()
                    activity.load(true)
                    // Langsung buka chat
                    activity.openChat(conv)
                }
                is ApiResult.Error -> activity.toast(r.message)
            }
    }
}
