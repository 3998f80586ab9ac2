/*
 * Ends the friendship with conv's peer through PttManager.dmApiCall with UnfriendApiCall. On
 * success it records status NONE, shows a confirmation toast and reloads the inbox. On error it
 * toasts the error message.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

import kotlinx.coroutines.CoroutineScope

class ConfirmUnfriendAction(
    private val conv: DmInboxActivity.Conv,
    private val activity: DmInboxActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
            when(val r = PttManager.dmApiCall(UnfriendApiCall(conv))) {
                is ApiResult.Success -> {
                    // Status global → NONE.
                    PttManager.rememberFriendshipStatus(conv.peerId, "NONE")
                    activity.toast("Pertemanan dihapus")
                    activity.load(true)
                }
                is ApiResult.Error -> activity.toast(r.message)
            }
    }
}
