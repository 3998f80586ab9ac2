/*
 * When the open peer accepts this user's pending request, clears the flag, redraws the banner and
 * reloads history; other acceptances are ignored.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class RequestAcceptedCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.DmRequestAcceptedEvent> {
    override suspend fun emit(value: PttManager.DmRequestAcceptedEvent) {
        if (value.by == activity.peerId && activity.outgoingRequestPending) {
            activity.outgoingRequestPending = false
            activity.applyBanner()
            activity.loadHistory()
        }
    }
}
