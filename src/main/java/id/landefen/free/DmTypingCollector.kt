/*
 * Shows the peer's typing indicator from events for the open peer and hides it after five seconds
 * unless a newer event arrives.
 */
package id.landefen.free

import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.PttManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DmTypingCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.DmTypingEvent> {
    override suspend fun emit(value: PttManager.DmTypingEvent) {
        if (value.peerId != activity.peerId) return
        // Cancelling first makes each event restart the five-second timer instead of stacking
        // timers.
        activity.peerTypingTimeoutJob?.cancel()
        // Typing shows only while the radio is connected and the peer is online.
        activity.peerTyping = value.typing && activity.radioConnected && activity.peerOnline
        activity.updateSubtitle()
        if (activity.peerTyping) {
            activity.peerTypingTimeoutJob = activity.lifecycleScope.launch {
                delay(5_000)
                activity.peerTyping = false
                activity.updateSubtitle()
            }
        }
    }
}
