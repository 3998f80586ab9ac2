/*
 * Handles send errors for messages this chat knows about. It stops pending and ack-timeout
 * tracking, marks the message failed, shows the error text, and then adjusts activity state by
 * error code before redrawing the banner.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorEventCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.DmErrorEvent> {
    override suspend fun emit(value: PttManager.DmErrorEvent) {
        val knownPending = activity.pendingSends.contains(value.localId)
        // The event is dropped only when its localId is neither pending nor present in the
        // adapter.
        if (!knownPending && activity.adapter.indexOfLocal(value.localId) < 0) return
        activity.pendingSends.remove(value.localId)
        activity.cancelAckTimeout(value.localId)
        activity.adapter.markFailed(value.localId, value.message)
        activity.toast(value.message)
        when (value.code) {
            "BLOCKED" -> {
                // The block is recorded as not made by this user, then the block status is fetched
                // again.
                activity.blocked = true
                activity.blockedByMe = false
                activity.applyBanner()
                activity.refreshBlockStatus()
            }
            "PEER_OFFLINE" -> {
                activity.peerOnline = false
                // The failure itself counts as confirmed presence.
                activity.presenceConfirmed = true
                activity.applyBanner()
                activity.updateSubtitle()
            }
            "NOT_ALLOWED" -> {
                // NOT_ALLOWED puts the chat into the friend-limit read-only state.
                activity.friendLimitReadOnly = true
                activity.applyBanner()
            }
            "DM_DISABLED" -> {
                activity.peerDmDisabled = true
                activity.applyBanner()
            }
            "NO_DM_PRIVILEGE" -> {
                // Losing the privilege also turns off sending.
                activity.dmEntitled = false
                activity.canSendDm = false
                activity.applyBanner()
            }
        }
    }
}
