/*
 * Declares the listener that receives connection, channel, talk, audio, call mode, direct message,
 * friend and network events as plain method calls. Every method above onDmMessage must be
 * implemented, while the ones from onDmMessage down are optional no-ops.
 */
package id.landefen.free.net

import id.landefen.free.data.ChannelInfo
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttConnectionState

/**
 * Methods from onDmMessage down have empty default bodies, so implementers must override only the
 * ones above them.
 */
interface Callbacks {
    /**
     * Receives each PttConnectionState change.
     */
    fun onState(s: PttConnectionState)
    /**
     * Carries the user name, the user id and the channel list together in a single call.
     */
    fun onWelcome(username: String, uid: Int, channels: List<ChannelInfo>)
    /**
     * memberMuteFlags is a MutableSet, so an implementer that keeps the reference shares it with
     * the caller unless it makes a copy.
     */
    fun onChannelJoined(
        channelId: Int,
        number: Int,
        name: String,
        members: List<ChannelMember>,
        channelIsRecorded: Boolean,
        currentTalkerId: Int,
        currentTalkerName: String,
        memberMuteFlags: MutableSet<Int>
    )
    /**
     * Identifies the channel only by its id.
     */
    fun onChannelLeft(channelId: Int)
    /**
     * Callers may omit channelId, and -1 is passed in that case.
     */
    fun onMemberJoin(m: ChannelMember, channelId: Int = -1)
    /**
     * Like onMemberJoin, channelId falls back to -1 when the caller leaves it out.
     */
    fun onMemberLeft(memberId: Int, channelId: Int = -1)
    /**
     * Carries only the member id.
     */
    fun onTalkRequest(memberId: Int)
    /**
     * queued defaults to false, so a caller that passes just memberId and granted reports a
     * response that was not queued.
     */
    fun onTalkResponse(memberId: Int, granted: Boolean, queued: Boolean = false)
    fun onTalkGranted(memberId: Int, countdownS: Int)
    /**
     * Supplies both a reason string and a position.
     */
    fun onTalkDenied(reason: String, position: Int)
    /**
     * Supplies both a position and a size.
     */
    fun onTalkQueued(position: Int, size: Int)
    fun onTalkEnded()
    /**
     * Receives an id and a display name together.
     */
    fun onRxStart(id: Int, name: String)
    fun onRxEnd()
    fun onPong()
    /**
     * Kept separate from onFatal, and both carry plain strings.
     */
    fun onError(code: String, message: String)
    fun onFatal(reason: String)
    fun onLog(message: String)
    /**
     * initiator is nullable, so implementers must handle calls that carry no initiator.
     */
    fun onCallMode(
        active: Boolean,
        initiator: PttClient.CallModeInitiator?,
        userId: Int,
        channelId: Int,
        reason: String
    )
    /**
     * pingId is a String rather than an Int.
     */
    fun onGpsPing(pingId: String, channelId: Int)
    /**
     * status and callMode are nullable, and callMode is an untyped map whose values are Any.
     */
    fun onListenerCount(
        eventId: Int,
        count: Int,
        listenerWsCount: Int,
        status: String?,
        callMode: Map<String, Any>?
    )
    /**
     * len is passed separately from data, so both arrive together at every call.
     */
    fun onVoicePacket(data: ByteArray, len: Int)
    /**
     * The default channelId here is 0, unlike the -1 used by the member and title callbacks.
     */
    fun onPoke(callerId: Int, callerName: String, channelId: Int = 0)
    /**
     * kind defaults to an empty string when the caller leaves it out.
     */
    fun onReaction(senderName: String, kind: String = "")
    /** `remainingSec` = seconds left until a reaction is available again. */
    fun onReactionFrozen(frozen: Boolean, remainingSec: Int = 0)

    /**
     * channelId defaults to -1 here, the same as in the member callbacks.
     */
    fun onChannelTitle(title: String, channelId: Int = -1)

    /**
     * category defaults to null.
     */
    fun onForceClose(channelName: String, message: String, category: String? = null)

    // === Direct messaging callbacks ===
    fun onDmMessage(
        peerId: Int,
        peerName: String,
        peerAvatar: String?,
        body: String,
        id: Int,
        createdAt: String,
        messageType: String,
        mediaId: String?,
        mediaUrl: String?,
        mediaMime: String?,
        mediaDurationMs: Long? = null,
        replyToId: Int? = null,
        replyToBody: String? = null,
        replyToSenderName: String? = null,
        replyToType: String? = null,
        requestPending: Boolean = false
    ) {}

    /**
     * The localId here is the same key that onDmError reports, so a send result or failure can be
     * matched to its request.
     */
    fun onDmSent(
        localId: String,
        messageId: Int,
        to: Int,
        createdAt: String,
        messageType: String,
        mediaId: String?,
        mediaUrl: String?,
        mediaMime: String?,
        mediaDurationMs: Long? = null,
        replyToId: Int? = null,
        replyToBody: String? = null,
        replyToSenderName: String? = null,
        replyToType: String? = null,
        requestPending: Boolean = false
    ) {}

    /**
     * Because of the empty default, a direct message error is dropped silently unless this method
     * is overridden.
     */
    fun onDmError(localId: String, code: String, message: String) {}
    /**
     * Like the other unread callbacks below, this does nothing unless it is overridden.
     */
    fun onDmUnread(total: Int) {}
    fun onDmUnreadPeer(peerId: Int, count: Int) {}
    /**
     * Delivers per-peer unread counts as a map keyed by peer id.
     */
    fun onDmUnreadByPeer(map: Map<Int, Int>) {}
    fun onDmRead(by: Int) {}
    fun onDmRequestAccepted(by: Int) {}
    /**
     * typing carries the on or off state of the indicator.
     */
    fun onDmTyping(peerId: Int, typing: Boolean) {}

    /**
     * Passes event and status as raw strings, with no fixed set of values defined here.
     */
    fun onFriendEvent(event: String, peerId: Int, peerName: String, status: String) {}

    /**
     * Defaults to doing nothing, so network statistics are ignored unless this method is
     * overridden.
     */
    fun onNetworkProtection(lossPercent: Int, jitterMs: Int) {}
}
