/*
 * When the open peer reports reading, every message sent by this user in the adapter is marked
 * read.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class ReadEventCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.DmReadEvent> {
    override suspend fun emit(value: PttManager.DmReadEvent) {
        if (value.by == activity.peerId) activity.adapter.markAllMineRead()
    }
}
