/*
 * Exposes the push-to-talk screen's state and actions by forwarding calls and properties to the
 * PttManager singleton, except start and stop, which go to PttService with the application
 * context. Construction first runs PttManager.init with the application, then copies each
 * PttManager property reference into a val of the same name. No state of its own is kept, so any
 * rule about ranges, ordering or repeated calls belongs to PttManager or PttService.
 */
package id.landefen.free.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * ViewModel layar PTT: meneruskan state dan aksi dari [PttManager],
 * serta memulai/menghentikan [PttService].
 */
class PttViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above the vals below; otherwise they would read PttManager properties before
     * PttManager.init has received the application.
     */
    init {
        // Pastikan PttManager sudah menerima context aplikasi.
        PttManager.init(application)
    }

    /** Mulai layanan PTT di channel awal yang diberikan. */
    fun start(startChannel: Int) = PttService.start(getApplication(), startChannel)

    /** Hentikan layanan PTT. */
    fun stop() = PttService.stop(getApplication())

    /**
     * Press and release are forwarded separately with no bookkeeping here, so the ViewModel does
     * not track whether a press is still open.
     */
    fun pressTalk() = PttManager.pressTalk()
    fun releaseTalk() = PttManager.releaseTalk()

    /**
     * Hardware-talk calls go to PttManager's FromService variants, while the instant-talk pair
     * below goes to FromForeground variants; the ViewModel makes no choice of its own between
     * them.
     */
    fun toggleHardwareTalk() = PttManager.toggleHardwareTalkFromService()

    fun setHardwareTalk(on: Boolean) = PttManager.setHardwareTalkFromService(on)

    fun toggleInstantTalk() = PttManager.toggleInstantTalkFromForeground()

    fun setInstantTalk(on: Boolean) = PttManager.setInstantTalkFromForeground(on)

    fun setVoxCalibrating(active: Boolean) = PttManager.setVoxCalibrating(active)

    /**
     * Channel numbers, and the dir values of navigateChannel and scanChannel, are passed on
     * unchecked, so any range rule is left to PttManager.
     */
    fun switchChannel(channel: Int) = PttManager.switchChannel(channel)

    fun navigateChannel(dir: Int) = PttManager.navigateChannel(dir)

    /**
     * Each val is assigned once while the ViewModel is built, so it keeps the object PttManager
     * exposed at that moment; a later reassignment of the same property inside PttManager would
     * not reach it.
     */
    val connState = PttManager.connState
    val members = PttManager.members
    val channel = PttManager.channel
    val activeSpeaker = PttManager.activeSpeaker
    val bargers = PttManager.bargers
    val bargerNames = PttManager.bargerNames
    val toast = PttManager.toast
    val toastLong = PttManager.toastLong
    val reactionToast = PttManager.reactionToast
    val channelReactionsEnabled = PttManager.channelReactionsEnabled
    val deniedUserPermissions = PttManager.deniedUserPermissions
    val selfReactionFrozenUntil = PttManager.selfReactionFrozenUntil
    /**
     * The consume calls take no arguments and return whatever PttManager returns, so they act on
     * the state PttManager holds at the moment they are called.
     */
    fun consumeToast() = PttManager.consumeToast()
    fun consumeReactionToast() = PttManager.consumeReactionToast()
    fun freezeReaction(targetId: Int, durationMin: Int) =
        PttManager.freezeReaction(targetId, durationMin)
    fun unfreezeReaction(targetId: Int) = PttManager.unfreezeReaction(targetId)
    val forceClose = PttManager.forceClose
    fun consumeForceClose() = PttManager.consumeForceClose()
    val updateRequired = PttManager.updateRequired
    fun consumeUpdateRequired() = PttManager.consumeUpdateRequired()
    val announcementDialog = PttManager.announcementDialog
    fun consumeAnnouncementDialog() = PttManager.consumeAnnouncementDialog()
    val authExpired = PttManager.authExpired
    fun consumeAuthExpired() = PttManager.consumeAuthExpired()
    val audioLevel = PttManager.audioLevel
    val voxMicLevel = PttManager.voxMicLevel
    val channelTitle = PttManager.channelTitle
    val channelGrace = PttManager.channelGrace
    val unverifiedTalkLimit = PttManager.unverifiedTalkLimit
    val channelDescription = PttManager.channelDescription
    val channelNumbers = PttManager.channelNumbers

    /** Daftar channel untuk pemilih channel. */
    val channelsList = PttManager.channelsList

    fun requestChannelsList() = PttManager.requestChannelsList()

    fun toggleScan() = PttManager.toggleScan()
    fun scanChannel(dir: Int) = PttManager.scanChannel(dir)
    /**
     * The file name and volume are passed on unchanged; no volume range is enforced here.
     */
    fun playTonePreview(file: String, volume: Float) = PttManager.playTonePreview(file, volume)
    val scanning = PttManager.scanning
    fun stopScan() = PttManager.stopScan()
    val latencyMs = PttManager.latencyMs
    val transportStatus = PttManager.transportStatus
    val userCode = PttManager.userCode
    val profileChanged = PttManager.profileChanged
    val selfUserId = PttManager.selfUserId
    val moderatorId = PttManager.moderatorId
    val capability = PttManager.capability
    val selfSilenced = PttManager.selfSilenced

    fun setMuted(value: Boolean) = PttManager.setMuted(value)
    val muted = PttManager.muted

    fun applyLocationPrivacy(mode: String, province: String, city: String) =
        PttManager.applyLocationPrivacy(mode, province, city)

    /**
     * Always passes true to pushLocationNow, so this ViewModel offers no way to pass false.
     */
    fun pushLocationNow() = PttManager.pushLocationNow(true)

    /**
     * detail defaults to an empty string, so a report given only a reason passes "" as its detail.
     */
    fun reportUser(targetId: Int, reason: String, detail: String = "") =
        PttManager.reportUser(targetId, reason, detail)

    fun pokeUser(targetId: Int) = PttManager.pokeUser(targetId)
    /**
     * targetName defaults to an empty string when the caller has no name to give.
     */
    fun sendReaction(kind: String, targetId: Int, targetName: String = "") =
        PttManager.sendReaction(kind, targetId, targetName)
    fun assignOperator(targetId: Int) = PttManager.assignOperator(targetId)
    fun revokeOperator(targetId: Int) = PttManager.revokeOperator(targetId)
    fun setModerator(targetId: Int) = PttManager.setModerator(targetId)
    fun takeoverModerator() = PttManager.takeoverModerator()
    fun setSilent(targetId: Int, on: Boolean) = PttManager.setSilent(targetId, on)
    fun hangupUser(targetId: Int) = PttManager.hangupUser(targetId)
    fun blockUser(targetId: Int) = PttManager.blockUser(targetId)
    fun clearPokes() = PttManager.clearPokes()

    val transmitStopSignal = PttManager.transmitStopSignal
    val channelBargeProtected = PttManager.channelBargeProtected
    /** Batas bicara channel ini (ms). */
    val channelTalkLimitMs = PttManager.channelTalkLimitMs
    /** Lama bicara berjalan (ms). */
    val talkElapsedMs = PttManager.talkElapsedMs
    val channelBusy = PttManager.channelBusy
    val transmitActive = PttManager.transmitActive
    val pokes = PttManager.pokes
    val channelKeyRequest = PttManager.channelKeyRequest
    val privateConversationActive = PttManager.privateConversationActive
    val privateConversationRoomId = PttManager.privateConversationRoomId
    val privateConversationInvite = PttManager.privateConversationInvite
    /**
     * The channel key and private-conversation key strings are forwarded as given, with no
     * trimming or empty check here.
     */
    fun submitChannelKey(key: String) = PttManager.submitChannelKey(key)
    fun cancelChannelKey() = PttManager.cancelChannelKey()
    fun startPrivateConversation(key: String) = PttManager.startPrivateConversation(key)
    fun invitePrivateConversation(targetId: Int) = PttManager.invitePrivateConversation(targetId)
    fun acceptPrivateConversation(roomId: String) =
        PttManager.acceptPrivateConversation(roomId)
    fun declinePrivateConversation(roomId: String) =
        PttManager.declinePrivateConversation(roomId)
    fun leavePrivateConversation() = PttManager.leavePrivateConversation()
    val privateConversationMemberIds = PttManager.privateConversationMemberIds
    val dmUnreadTotal = PttManager.dmUnreadTotal
    val friendRequestCount = PttManager.friendRequestCount
    val dmUnreadByPeer = PttManager.dmUnreadByPeer
    val lastSpeakers = PttManager.lastSpeakers

    fun setStereoCapture(enabled: Boolean) = PttManager.setStereoCapture(enabled)
    fun setAudioProfile(profile: Int) = PttManager.setAudioProfile(profile)
    /**
     * Unlike the vals, this asks PttManager each time it is called instead of holding a reference
     * captured at construction.
     */
    fun getAudioProfile(): Int = PttManager.getAudioProfile()
    fun setAudioProcess(enabled: Boolean) = PttManager.setAudioProcess(enabled)
    /**
     * The gain is forwarded as given; any limit on its range is left to PttManager.
     */
    fun setMicGain(gain: Float) = PttManager.setMicGain(gain)
}
