/*
 * Refreshes the activity subtitle whenever the channel list emits; the list contents are not read
 * here.
 */
package id.landefen.free

import id.landefen.free.data.ChannelInfo
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelListCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<List<ChannelInfo>> {
    override suspend fun emit(value: List<ChannelInfo>) {
        activity.updateSubtitle()
    }
}
