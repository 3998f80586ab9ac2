/*
 * Applies server acknowledgements for messages sent to the open peer. It stops tracking the local
 * id, cancels its timeout, clears the draft tied to it, and fills the adapter row with the
 * server's fields.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class SentEventCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.DmSentEvent> {
    override suspend fun emit(value: PttManager.DmSentEvent) {
        // Unlike the error path, acks are filtered by recipient rather than by known local id.
        if (value.to != activity.peerId) return
        activity.pendingSends.remove(value.localId)
        activity.cancelAckTimeout(value.localId)
        activity.clearDraftAfterAck(value.localId)
        activity.adapter.markSent(
            value.localId,
            value.messageId,
            value.createdAt,
            value.messageType,
            value.mediaId,
            value.mediaUrl,
            value.mediaMime,
            value.mediaDurationMs,
            value.replyToId,
            value.replyToBody,
            value.replyToSenderName,
            value.replyToType,
            value.requestPending,
        )
    }
}
