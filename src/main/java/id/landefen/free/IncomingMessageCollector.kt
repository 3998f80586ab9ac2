/*
 * Appends incoming direct messages from the open peer to the adapter and scrolls to the end. It
 * marks the chat read only while the activity is resumed.
 */
package id.landefen.free

import androidx.lifecycle.Lifecycle
import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingMessageCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttManager.DmIncoming> {
    override suspend fun emit(value: PttManager.DmIncoming) {
        if (value.peerId != activity.peerId) return
        // Ids of zero or below are never checked for duplicates and are always added; positive ids
        // already in the adapter are dropped.
        if (value.id > 0 && activity.adapter.hasMessageId(value.id)) return
        activity.adapter.add(
            DirectChatActivity.Msg(
                value.id,
                false,
                value.body,
                value.createdAt,
                messageType = activity.normalizedMessageType(value.messageType),
                mediaUrl = value.mediaUrl,
                mediaMime = value.mediaMime,
                mediaDurationMs = value.mediaDurationMs,
                mediaId = value.mediaId,
                replyToId = value.replyToId,
                replyToBody = value.replyToBody,
                replyToSenderName = value.replyToSenderName,
                replyToType = value.replyToType,
            )
        )
        activity.scrollToLastMessage()
        // A paused or backgrounded screen leaves the message unread.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) activity.markRead()
    }
}
