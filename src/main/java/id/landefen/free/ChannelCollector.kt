/*
 * Copies each emitted channel number into the activity and refreshes its subtitle.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.myChannel = value
        // Counts as the same channel only while the peer is also online.
        activity.sameChannel = activity.peerOnline && activity.peerChannel == value
        activity.updateSubtitle()
    }
}
