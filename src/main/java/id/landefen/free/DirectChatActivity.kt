/*
 * Runs a one-to-one chat screen for the peer named in the intent extras. History is paged from the
 * server through PttManager.dmApiCall into ChatAdapter, which inserts a date row before each day's
 * messages. Our own sends appear at once under a random local id and go out through
 * PttManager.sendDirectMessage. Each send waits in pendingSends until a PttManager flow collector
 * answers or a 15 s timeout fails it. Relationship and permission flags feed canCompose and
 * applyBanner, which must run after any flag changes. Photos and voice notes are uploaded first
 * and then sent with their media id and upload token; mediaUploadInFlight holds back further media
 * while this happens.
 */
package id.landefen.free

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.dmMarkRead
import id.landefen.free.dm.DmImageProcessor
import id.landefen.free.dm.DmLocalMediaCache
import id.landefen.free.dm.DmMediaLoader
import id.landefen.free.dm.DmVoiceRecorder
import id.landefen.free.dm.DmWaveformView
import id.landefen.free.dm.VoiceNoteState
import id.landefen.free.net.ApiResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Chat pribadi satu lawan satu: riwayat, teks, foto dan pesan suara dengan tanda terkirim/dibaca, draf, balasan, blokir dan laporan. */
class DirectChatActivity : AppCompatActivity() {

    /** One message row; [localId] and [status] track our own sends until the server answers. */
    data class Msg(
        val id: Int,
        val mine: Boolean,
        val body: String,
        val createdAt: String,
        val messageType: String = "text",
        val mediaUrl: String? = null,
        val mediaMime: String? = null,
        val mediaDurationMs: Long? = null,
        val mediaId: String? = null,
        val replyToId: Int? = null,
        val replyToBody: String? = null,
        val replyToSenderName: String? = null,
        val replyToType: String? = null,
        val localId: String? = null,
        val status: Status = Status.DELIVERED,
        val failReason: String? = null,
        val uploadToken: String? = null,
        val localUri: String? = null,
    )

    /**
     * SENDING lasts from addOwn until an answer. markSent gives SENT when a message request is
     * still pending and DELIVERED otherwise. READ comes from history or markAllMineRead. FAILED
     * comes from a refused dispatch, an ack timeout or a media failure, and only FAILED bubbles
     * resend on tap.
     */
    enum class Status { SENDING, SENT, DELIVERED, READ, FAILED }

    /**
     * This is 0 when the extra is missing. markRead then does nothing, and toMsg counts every
     * sender other than 0 as us.
     */
    internal var peerId = 0
    private var peerName = ""
    private var isSystem = false
    /**
     * Together with isSystem, this hides the whole composer in onCreate and makes canCompose
     * false.
     */
    private var readOnly = false
    internal lateinit var store: UserDataStore
    internal lateinit var adapter: ChatAdapter
    /**
     * Holds the local ids dispatched and still waiting for the server. The timeout only fails an
     * id that is still here, so whichever side removes the id first decides the outcome.
     */
    internal val pendingSends = mutableSetOf<String>()
    /**
     * Holds one timeout job per local id; onDestroy cancels all of them.
     */
    private val ackJobs = mutableMapOf<String, Job>()

    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var banner: TextView
    private lateinit var subtitle: TextView

    /**
     * This only blocks composing together with areFriends being false; before the friendship is
     * confirmed, it doesn't limit sending.
     */
    internal var friendshipConfirmed = false
    internal var areFriends = false
    internal var peerTyping = false
    internal var radioConnected = false
    internal var peerOnline = false
    internal var presenceConfirmed = false
    internal var sameChannel = false
    internal var outgoingRequestPending = false
    internal var dmPermissionDenied = false
    internal var dmEntitled = true
    internal var canSendDm = true
    internal var blocked = false
    internal var blockedByMe = false
    internal var friendLimitReadOnly = false
    internal var peerDmDisabled = false
    internal var mediaUploadInFlight = false
    internal var reportOperationInFlight = false
    internal var suppressNextBlankDraftWrite = false
    internal var restoringDraft = false
    /**
     * peerChannel is -1 while unknown. updateSubtitle shows a channel number only when it is above
     * 0, and refreshPresence compares it with myChannel to set sameChannel.
     */
    internal var myChannel = 0
    internal var peerChannel = -1
    internal var draftStateGeneration = 0L
    internal var peerTypingTimeoutJob: Job? = null
    internal var draftSaveJob: Job? = null
    internal var lastDraftText = ""
    /**
     * This is true only after a typing=true signal was actually accepted, so stopLocalTyping sends
     * typing=false only to end a signal that went out.
     */
    private var localTyping = false
    private var localTypingJob: Job? = null
    /**
     * The message the next send quotes; addOwn copies its fields into the new row and then clears
     * it.
     */
    private var replyTarget: Msg? = null
    /**
     * historyLoading allows one page request at a time. hasMore takes the last page's has_more,
     * and once it is false loadOlder stops asking.
     */
    private var historyLoading = false
    private var hasMore = true

    internal lateinit var imageProcessor: DmImageProcessor
    /**
     * Incremented for each new pick and passed with it to the preparation coroutine, so every
     * preparation carries the number of the pick that started it.
     */
    internal var imageSelectionGeneration = 0
    internal var imagePrepareJob: Job? = null
    internal var selectedImageUri: Uri? = null
    internal var selectedImageCaption = ""
    internal var selectedPreparedImage: DmImageProcessor.PreparedImage? = null
    /**
     * The target file of the camera capture in progress. It is cleared when the result arrives and
     * deleted when no photo was taken.
     */
    private var cameraFile: File? = null
    /**
     * Holds decoded pictures by key (local id or media id) for the activity's lifetime.
     * loadingImages holds keys whose decode is running, so a rebind during a load doesn't start a
     * second one.
     */
    private val bitmaps = mutableMapOf<String, Bitmap>()
    private val loadingImages = mutableSetOf<String>()
    /**
     * A cancelled pick returns null and is ignored.
     */
    private val galleryPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { startImageSelection(it, null) }
    }
    /**
     * The result only tells whether a photo was written; the file itself is the one takePhoto
     * created. An early return covers a result with no file pending.
     */
    private val cameraCapture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = cameraFile ?: return@registerForActivityResult
        cameraFile = null
        if (taken) startImageSelection(Uri.fromFile(file), file) else file.delete()
    }

    internal lateinit var voiceRecorder: DmVoiceRecorder
    /**
     * Moves Idle → Recording → Preview through VoiceNoteState's start, stop and cancel. Both the
     * composer panels and the button handlers read it.
     */
    private var voiceState: VoiceNoteState = VoiceNoteState.Idle
    /**
     * Holds the elapsed-realtime of the current pause, and 0 while recording runs or nothing is
     * recorded.
     */
    private var voicePausedAt = 0L
    /**
     * Amplitude samples on a 0–100 scale, one every 100 ms of recording. The live, paused and
     * preview waveforms are all drawn from this list.
     */
    private val voiceLevels = mutableListOf<Float>()
    private var voiceTicker: Job? = null
    private var player: MediaPlayer? = null
    /**
     * Identifies what is playing: "review", "preview", or a message's local or media id. It is
     * null when nothing plays, and rows compare it with their key to show the pause icon.
     */
    private var playingKey: String? = null
    private var playingButton: ImageView? = null
    private var playingProgress: DmWaveformView? = null
    private var playbackTicker: Job? = null
    /**
     * Keys whose audio load failed. The row then shows the retry label, and the next tap on that
     * key goes through retryMediaFile.
     */
    private val failedMedia = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        PttManager.init(applicationContext)
        setContentView(R.layout.activity_direct_chat)
        PocScreen.attach(this)
        store = UserDataStore(applicationContext)
        imageProcessor = DmImageProcessor(this)
        voiceRecorder = DmVoiceRecorder(this)
        peerId = intent.getIntExtra(EXTRA_PEER_ID, 0)
        // A missing or blank name falls back to the id, for example "User #42" for peer 42.
        peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty().ifBlank { "User #$peerId" }
        peerOnline = intent.getBooleanExtra(EXTRA_PEER_ONLINE, false)
        peerChannel = intent.getIntExtra(EXTRA_PEER_CHANNEL, -1)
        isSystem = intent.getBooleanExtra(EXTRA_IS_SYSTEM, false)
        readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false)

        findViewById<TextView>(R.id.dmPeerName).text = peerName
        subtitle = findViewById(R.id.dmPeerCode)
        banner = findViewById(R.id.dmBanner)
        val avatar = findViewById<ImageView>(R.id.dmAvatar)
        if (isSystem) avatar.setImageResource(R.mipmap.ic_launcher)
        else AvatarLoader.load(avatar, intent.getStringExtra(EXTRA_PEER_AVATAR).orEmpty(), lifecycleScope, circular = true)
        findViewById<View>(R.id.dmBack).setOnClickListener { finish() }
        findViewById<View>(R.id.dmMenu).setOnClickListener { showChatMenu() }
        findViewById<View>(R.id.dmReplyComposerClose).setOnClickListener { setReplyTarget(null) }

        adapter = ChatAdapter()
        list = findViewById(R.id.dmList)
        // stackFromEnd keeps a short history pinned to the bottom, next to the composer.
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means the list is scrolling up. When the top can't scroll any further,
                // the next older page is requested; loadPage drops repeats while one is loading.
                if (dy < 0 && !rv.canScrollVertically(-1)) loadOlder()
            }
        })

        input = findViewById(R.id.dmInput)
        // One button does two jobs: it records a voice note while the input is blank and sends the
        // text otherwise. updateSendButtonMode switches its icon to match.
        findViewById<View>(R.id.dmSend).setOnClickListener { if (input.text.isNullOrBlank()) startVoiceRecording() else sendText() }
        findViewById<View>(R.id.dmAttach).setOnClickListener { showAttachmentSheet() }
        findViewById<View>(R.id.dmVoiceCancel).setOnClickListener { cancelVoiceRecording("") }
        findViewById<View>(R.id.dmVoicePauseContainer).setOnClickListener { toggleVoicePause() }
        findViewById<View>(R.id.dmVoiceFinish).setOnClickListener { finishVoiceRecording() }
        // While paused, this plays what has been recorded so far, if the recorder offers a file.
        findViewById<ImageView>(R.id.dmVoicePausedReviewPlay).setOnClickListener { button ->
            voiceRecorder.pausedPreviewFile()?.let { play(it, "review", button as ImageView, findViewById(R.id.dmVoicePausedWaveform)) }
        }
        findViewById<ImageView>(R.id.dmVoicePreviewPlay).setOnClickListener { button ->
            val note = voiceState as? VoiceNoteState.Preview ?: return@setOnClickListener
            // A second tap on the preview's play button stops the playback instead of restarting
            // it.
            if (playingKey == "preview") stopPlayback() else play(note.file, "preview", button as ImageView, findViewById(R.id.dmVoicePreviewWaveform))
        }
        findViewById<View>(R.id.dmVoicePreviewDelete).setOnClickListener { discardVoicePreview() }
        findViewById<View>(R.id.dmVoicePreviewSend).setOnClickListener { sendVoiceNote() }
        if (isSystem || readOnly) findViewById<View>(R.id.dmComposer).visibility = View.GONE

        lifecycleScope.launch {
            restoringDraft = true
            // The saved draft wins. If it is blank, the body of the last pending send not yet
            // acknowledged is restored instead, so a message lost on close is offered again.
            val draft = store.getDmDraft(peerId).ifBlank { store.getDmPendingDrafts(peerId).lastOrNull()?.body.orEmpty() }
            lastDraftText = draft
            if (draft.isNotBlank()) input.setText(draft)
            restoringDraft = false
            // The watcher is attached only after the restore, so setting the restored text is not
            // handled as the user typing.
            input.addTextChangedListener(DraftTextWatcher(this@DirectChatActivity))
            updateSendButtonMode()
        }
        lifecycleScope.launch {
            // Each flow is collected only while the activity is at least STARTED. On stop the
            // collectors are cancelled, and on the next start they are launched again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { PttManager.dmIncoming.collect(IncomingMessageCollector(this@DirectChatActivity)) }
                launch { PttManager.dmSent.collect(SentEventCollector(this@DirectChatActivity)) }
                launch { PttManager.dmErrors.collect(ErrorEventCollector(this@DirectChatActivity)) }
                launch { PttManager.dmRead.collect(ReadEventCollector(this@DirectChatActivity)) }
                launch { PttManager.dmRequestAccepted.collect(RequestAcceptedCollector(this@DirectChatActivity)) }
                launch { PttManager.dmTyping.collect(DmTypingCollector(this@DirectChatActivity)) }
                launch { PttManager.friendEvents.collect(FriendEventCollector(this@DirectChatActivity)) }
                launch { PttManager.connState.collect(ConnectionStateCollector(this@DirectChatActivity)) }
                launch { PttManager.channel.collect(ChannelCollector(this@DirectChatActivity)) }
                launch { PttManager.channelsList.collect(ChannelListCollector(this@DirectChatActivity)) }
                launch { PttManager.deniedUserPermissions.collect(DmPermissionCollector(this@DirectChatActivity)) }
            }
        }
        loadHistory()
        refreshPresence()
        applyBanner()
        updateSubtitle()
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the chat comes to the front, not only on first open.
        markRead()
    }

    override fun onPause() {
        // Ends our typing signal so the peer's indicator doesn't stay on after we leave the
        // screen.
        stopLocalTyping()
        super.onPause()
    }

    override fun onStop() {
        // A recording in progress is cancelled and playback stopped when the chat leaves the
        // screen. The empty reason means no toast is shown.
        cancelVoiceRecording("")
        stopPlayback()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_RECORD_AUDIO) return
        // firstOrNull also covers the empty result of a cancelled permission request, which counts
        // as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startVoiceRecording()
        else toast("Izin mikrofon diperlukan untuk pesan suara.")
    }

    override fun onDestroy() {
        // The text, store and peer id are captured before destruction. The save goes through
        // DmDraftPersistenceQueue instead of lifecycleScope, which is cancelled as the activity is
        // destroyed.
        val snapshot = input.text?.toString().orEmpty().trim()
        val ds = store
        val pid = peerId
        ackJobs.values.forEach { it.cancel() }
        DmDraftPersistenceQueue.submit { saveDmDraftOnDestroy(snapshot, ds, pid) }
        super.onDestroy()
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Case is ignored: "Photo" gives image and "VOICE" gives audio. Any other value, blank
     * included, is shown as text.
     */
    internal fun normalizedMessageType(type: String): String = when (type.lowercase()) {
        "image", "photo" -> "image"
        "audio", "voice" -> "audio"
        else -> "text"
    }

    internal fun scrollToLastMessage() {
        // On an empty list there is no position to scroll to, so nothing happens.
        if (adapter.itemCount > 0) list.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * mediaUploadInFlight is not part of this check; callers that start media or enable the send
     * button test it separately.
     */
    private fun canCompose(): Boolean = !readOnly && !isSystem && !blocked && canSendDm && !peerDmDisabled &&
        !friendLimitReadOnly && !(friendshipConfirmed && !areFriends)

    /** Shows the most important reason sending is limited, or hides the banner. */
    internal fun applyBanner() {
        // The first matching case wins, so a block hides every later reason. For example, blocked
        // with the radio disconnected shows only the block text. Input and send button state
        // follow canCompose whichever text is chosen.
        val text = when {
            blocked && blockedByMe -> "Anda memblokir pengguna ini. Buka blokir untuk mengirim pesan."
            blocked -> "Pesan tidak dapat dikirim ke pengguna ini."
            dmPermissionDenied -> "Izin pesan pribadi Anda dinonaktifkan oleh admin."
            !dmEntitled -> "Masa trial pesan pribadi telah berakhir. Aktifkan ID Khusus untuk melanjutkan."
            peerDmDisabled -> "Pengguna ini menonaktifkan pesan pribadi."
            readOnly || friendLimitReadOnly -> "Percakapan ini hanya dapat dibaca."
            friendshipConfirmed && !areFriends -> "Kalian sudah tidak berteman. Pengiriman pesan dinonaktifkan."
            outgoingRequestPending -> "Menunggu ${peerName} menerima permintaan pesan."
            mediaUploadInFlight -> "Mengunggah media…"
            !radioConnected && !isSystem -> "Radio tidak terhubung. Pesan belum dapat dikirim."
            presenceConfirmed && !peerOnline && !isSystem -> "$peerName sedang offline."
            else -> null
        }
        banner.text = text.orEmpty()
        banner.visibility = if (text == null) View.GONE else View.VISIBLE
        input.isEnabled = canCompose()
        updateSendButtonMode()
    }

    internal fun updateSubtitle() {
        val typing = findViewById<View>(R.id.dmTypingIndicator)
        typing.visibility = if (peerTyping) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.dmTypingText).text = "sedang mengetik…"
        subtitle.visibility = if (peerTyping) View.GONE else View.VISIBLE
        subtitle.text = when {
            isSystem -> "Pesan sistem"
            !peerOnline -> "Offline"
            sameChannel -> "● Online · satu channel dengan Anda"
            // padStart gives channel 7 as 007; numbers with three or more digits are left as they
            // are.
            peerChannel > 0 -> "● Online · Channel ${peerChannel.toString().padStart(3, '0')}"
            else -> "● Online"
        }
    }

    internal fun updateSendButtonMode() {
        val send = findViewById<ImageButton>(R.id.dmSend)
        send.setImageResource(if (input.text.isNullOrBlank()) R.drawable.ic_dm_mic else R.drawable.ic_send)
        // The button is disabled while media is being prepared or uploaded, even when text could
        // be composed.
        send.isEnabled = canCompose() && !mediaUploadInFlight
    }

    internal fun handleComposerTyping(text: String) {
        // Blank text or a disconnected radio ends typing at once instead of starting the timer.
        if (text.isBlank() || !radioConnected) return stopLocalTyping()
        // The result of sendDmTyping is kept, so a signal that failed to go out is tried again on
        // the next keystroke.
        if (!localTyping) localTyping = PttManager.sendDmTyping(peerId, true)
        localTypingJob?.cancel()
        // Each keystroke restarts a 4 s quiet timer; after 4 s without typing, typing=false is
        // sent.
        localTypingJob = lifecycleScope.launch {
            delay(4_000)
            stopLocalTyping()
        }
    }

    internal fun stopLocalTyping() {
        localTypingJob?.cancel()
        if (localTyping) PttManager.sendDmTyping(peerId, false)
        localTyping = false
    }

    internal fun markRead() {
        // A peer id of 0 or less never calls the server.
        if (peerId > 0) lifecycleScope.launch { dmMarkRead(peerId) }
    }

    private fun refreshPresence() {
        if (isSystem) return
        lifecycleScope.launch {
            // On any error, presence stays unconfirmed, and the banner and subtitle keep the
            // values taken from the intent.
            val r = PttManager.dmApiCall { fetchDmPresence(it, peerId) } as? ApiResult.Success ?: return@launch
            peerOnline = r.data.optBoolean("online")
            presenceConfirmed = true
            // A missing dm_enabled counts as enabled. A false value sets peerDmDisabled, which
            // this method never sets back.
            if (!r.data.optBoolean("dm_enabled", true)) peerDmDisabled = true
            // sameChannel needs the peer to be online and on the same channel number as ours.
            sameChannel = peerOnline && peerChannel == myChannel
            applyBanner()
            updateSubtitle()
        }
    }

    /** Loads the newest page again; relationship flags come with it. */
    internal fun loadHistory() = loadPage(0)

    private fun loadOlder() {
        // oldest is 0 while no message with a server id is loaded, and then there is nothing to
        // page back from.
        val oldest = adapter.oldestId()
        if (hasMore && oldest > 0) loadPage(oldest)
    }

    private fun loadPage(beforeId: Int) {
        // beforeId 0 loads the newest page and replaces the history; a positive id loads the page
        // before it and prepends it. A call made while a request runs is dropped, not queued.
        if (historyLoading) return
        historyLoading = true
        lifecycleScope.launch {
            val r = PttManager.dmApiCall { fetchDmHistory(it, beforeId) }
            // The flag is reset before the result is checked, so an Error also lets paging
            // continue.
            historyLoading = false
            when (r) {
                is ApiResult.Success -> {
                    val items = r.data.optJSONArray("items")
                    // A missing items array gives an empty page; entries that aren't objects are
                    // skipped.
                    val page = (0 until (items?.length() ?: 0)).mapNotNull { items!!.optJSONObject(it) }.map(::toMsg)
                    hasMore = r.data.optBoolean("has_more")
                    applyRelationship(r.data)
                    // Only the newest page scrolls to the end; older pages are inserted above
                    // without moving the view.
                    if (beforeId > 0) adapter.prepend(page) else {
                        adapter.setHistory(page)
                        scrollToLastMessage()
                    }
                }
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    private fun toMsg(o: JSONObject): Msg {
        // A blank value and a JSON null both become null.
        fun str(key: String) = o.optString(key).takeUnless { it.isBlank() || o.isNull(key) }
        // Any sender other than the peer counts as ours, including a message with no from field
        // (0) when peerId isn't 0.
        val mine = o.optInt("from") != peerId
        return Msg(
            o.optInt("id"), mine, o.optString("body"), o.optString("created_at"),
            messageType = normalizedMessageType(o.optString("message_type", "text")),
            mediaUrl = str("media_url"), mediaMime = str("media_mime"),
            mediaDurationMs = o.optLong("media_duration_ms").takeIf { it > 0 }, mediaId = str("media_id"),
            replyToId = o.optInt("reply_to_id").takeIf { it > 0 }, replyToBody = str("reply_to_body"),
            replyToSenderName = str("reply_to_sender_name"), replyToType = str("reply_to_type"),
            status = if (mine && o.optBoolean("read")) Status.READ else Status.DELIVERED,
        )
    }

    private fun applyRelationship(data: JSONObject) {
        blockedByMe = data.optBoolean("blocked_by_me")
        // blocked covers a block from either side, while blockedByMe alone picks the banner text
        // and the chat menu action.
        blocked = blockedByMe || data.optBoolean("blocked_by_peer")
        applyBanner()
    }

    /** Asks the server whether either side blocks the other. */
    internal fun refreshBlockStatus() {
        lifecycleScope.launch {
            val r = PttManager.dmApiCall { fetchBlockStatus(it) }
            if (r is ApiResult.Success) applyRelationship(r.data)
        }
    }

    private fun sendText() {
        val body = input.text?.toString().orEmpty().trim()
        if (body.isEmpty()) return
        // Blank text is ignored silently; text that can't be sent shows the banner's reason as a
        // toast.
        if (!canCompose()) return refuseSend()
        val m = addOwn(body)
        val localId = m.localId!!
        // The body is stored as a pending draft under its local id until clearDraftAfterAck.
        // onCreate restores the last of these if the chat closes before the answer.
        lifecycleScope.launch { rememberDraftUntilAck(store, peerId, localId, body) }
        // The flag is raised before setText(""), so it is already set when the clearing reaches
        // the text watcher attached in onCreate.
        suppressNextBlankDraftWrite = true
        input.setText("")
        stopLocalTyping()
        // The reply id comes from the new row, because addOwn has already cleared replyTarget.
        dispatch(localId, body, m.replyToId)
    }

    /**
     * Reuses whatever reason the banner shows; with no banner text a generic message is used.
     */
    private fun refuseSend() = toast(banner.text.toString().ifBlank { "Pesan tidak dapat dikirim." })

    /** Shows our own message while it is sent; the reply target goes with it. */
    private fun addOwn(body: String, type: String = "text", local: File? = null, mime: String? = null, durationMs: Long? = null): Msg {
        val reply = replyTarget
        // The row starts with id 0 and a fresh UUID local id. Because setHistory keeps rows with
        // id 0 or below, a history refresh can't drop it before markSent gives it the server id.
        val m = Msg(
            0, true, body, isoNow(), type, mediaMime = mime, mediaDurationMs = durationMs, replyToId = reply?.id,
            replyToBody = reply?.body, replyToSenderName = reply?.let { if (it.mine) "Anda" else peerName },
            replyToType = reply?.messageType, localId = UUID.randomUUID().toString(), status = Status.SENDING,
            localUri = local?.let { Uri.fromFile(it).toString() },
        )
        adapter.add(m)
        scrollToLastMessage()
        setReplyTarget(null)
        return m
    }

    private fun dispatch(localId: String, body: String, replyToId: Int?, type: String = "text", mediaId: String? = null, token: String? = null) {
        // A false return means nothing went out, so the row fails at once without a timeout.
        // Otherwise it waits in pendingSends for the answer or the timeout.
        if (PttManager.sendDirectMessage(localId, peerId, body, type, mediaId, token, replyToId)) {
            pendingSends.add(localId)
            scheduleAckTimeout(localId)
        } else {
            adapter.markFailed(localId, "Tidak terhubung ke server")
            toast("Tidak terhubung ke server.")
        }
    }

    /** A send with no answer within 15 s is marked failed; a tap sends it again. */
    internal fun scheduleAckTimeout(localId: String) {
        // Cancelling first keeps a single timer per local id when a retry schedules a new one.
        cancelAckTimeout(localId)
        ackJobs[localId] = lifecycleScope.launch {
            delay(ACK_TIMEOUT_MS)
            ackJobs.remove(localId)
            // The row fails only if the id is still pending; if the answer already removed it,
            // nothing changes.
            if (pendingSends.remove(localId)) adapter.markFailed(localId, "Server tidak menjawab")
        }
    }

    internal fun cancelAckTimeout(localId: String) {
        ackJobs.remove(localId)?.cancel()
    }

    internal fun clearDraftAfterAck(localId: String) {
        // Removes the stored pending draft that rememberDraftUntilAck saved under this local id.
        lifecycleScope.launch { store.acknowledgeDmPendingDraft(peerId, localId) }
    }

    private fun retry(m: Msg) {
        val localId = m.localId ?: return
        // A photo or voice note is sent again only once its upload went through.
        if (!canCompose() || (m.messageType != "text" && m.uploadToken == null)) return
        // The row goes back to SENDING with its reason cleared and is sent under the same local
        // id, so its pending draft and row stay matched.
        adapter.update(localId) { it.copy(status = Status.SENDING, failReason = null) }
        dispatch(localId, m.body, m.replyToId, m.messageType, m.mediaId, m.uploadToken)
    }

    private fun showChatDialog(layout: Int, fullScreen: Boolean, bind: (View, Dialog) -> Unit): Dialog {
        // Full-screen dialogs use the platform's black full-screen theme. The others drop the
        // title bar, which has to be requested before setContentView.
        val dialog = if (fullScreen) Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        else Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val v = layoutInflater.inflate(layout, null)
        dialog.setContentView(v)
        // bind wires the views before show; PocDialogUi.apply runs after show, on the displayed
        // dialog.
        bind(v, dialog)
        dialog.show()
        PocDialogUi.apply(dialog)
        return dialog
    }

    private fun showAttachmentSheet() {
        // No attachment can start while a photo or voice note is still being prepared or uploaded.
        if (!canCompose() || mediaUploadInFlight) return refuseSend()
        showChatDialog(R.layout.dialog_dm_attachment_sheet, false) { v, d ->
            v.findViewById<View>(R.id.dmSheetCamera).setOnClickListener {
                d.dismiss()
                takePhoto()
            }
            v.findViewById<View>(R.id.dmSheetGallery).setOnClickListener {
                d.dismiss()
                galleryPicker.launch("image/*")
            }
            v.findViewById<View>(R.id.dmSheetCancel).setOnClickListener { d.dismiss() }
        }
    }

    /** The camera writes into our cache through the FileProvider; the shot is deleted once prepared. */
    private fun takePhoto() {
        // The temp file goes in the cache's dm-images folder, created if missing. The FileProvider
        // authority is the package name plus .fileprovider, as declared for the provider.
        val file = runCatching { File.createTempFile("camera_", ".jpg", File(cacheDir, "dm-images").apply { mkdirs() }) }.getOrNull()
            ?: return toast("Kamera tidak tersedia.")
        cameraFile = file
        // If the camera can't be launched, the empty temp file is removed and the pending capture
        // cleared.
        runCatching { cameraCapture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file)) }.onFailure {
            file.delete()
            cameraFile = null
            toast("Kamera tidak tersedia.")
        }
    }

    private fun startImageSelection(uri: Uri, sourceFileToDelete: File?) {
        // A preparation still running is cancelled, and this pick gets the next generation number.
        imagePrepareJob?.cancel()
        val generation = ++imageSelectionGeneration
        selectedImageUri = uri
        // This is set before preparing begins. sendSelectedImage refuses while it is set, so it
        // has to be cleared by the time the preview's send is tapped.
        mediaUploadInFlight = true
        applyBanner()
        imagePrepareJob = lifecycleScope.launch { selectImage(generation, sourceFileToDelete, uri) }
    }

    internal fun showSelectedImagePreview(prepared: DmImageProcessor.PreparedImage) {
        showChatDialog(R.layout.dialog_dm_photo_preview, true) { v, d ->
            v.findViewById<ImageView>(R.id.dmPhotoPreviewImage).setImageBitmap(prepared.preview)
            val caption = v.findViewById<EditText>(R.id.dmPhotoCaption)
            caption.setText(selectedImageCaption)
            v.findViewById<View>(R.id.dmPhotoPreviewClose).setOnClickListener { d.dismiss() }
            v.findViewById<View>(R.id.dmPhotoPreviewSend).setOnClickListener {
                selectedImageCaption = caption.text.toString().trim()
                // sendSelectedImage clears selectedPreparedImage before the dialog is dismissed.
                // The dismiss listener then finds it changed and leaves the file for the upload.
                sendSelectedImage()
                d.dismiss()
            }
            // Closed without sending: the prepared file goes.
            d.setOnDismissListener {
                // A send or a newer pick has already taken over this image, so the file is not
                // this dialog's to delete.
                if (selectedPreparedImage !== prepared) return@setOnDismissListener
                prepared.file.delete()
                selectedPreparedImage = null
                selectedImageUri = null
                selectedImageCaption = ""
            }
        }
    }

    private fun sendSelectedImage() {
        val prepared = selectedPreparedImage ?: return
        val caption = selectedImageCaption
        // The selection is cleared first, so the same prepared image can't be sent twice.
        selectedPreparedImage = null
        selectedImageUri = null
        selectedImageCaption = ""
        if (!canCompose() || mediaUploadInFlight) {
            // On refusal the prepared file is deleted, since nothing else refers to it any more.
            prepared.file.delete()
            return refuseSend()
        }
        val m = addOwn(caption, "image", prepared.file, prepared.mime)
        mediaUploadInFlight = true
        applyBanner()
        lifecycleScope.launch { runImageUpload(prepared, m) }
    }

    /** Uploads a prepared photo, then sends it with its caption; the in-flight flag is always cleared. */
    private suspend fun runImageUpload(prepared: DmImageProcessor.PreparedImage, m: Msg) {
        val localId = m.localId!!
        try {
            // The bytes are read on IO. Null means the image is invalid or too large, and the row
            // fails before any upload.
            val bytes = withContext(Dispatchers.IO) { SendSelectedImageBytesLoader(prepared)() }
                ?: return failMedia(localId, "Foto tidak valid atau terlalu besar.")
            when (val r = PttManager.dmApiCall(SendSelectedImageUploader(this, bytes, prepared)::invoke)) {
                is ApiResult.Success -> {
                    val mediaId = r.data.optString("media_id")
                    val token = r.data.optString("upload_token")
                    // Both the media id and the token are required; if either is blank, the row
                    // fails and nothing is sent.
                    if (mediaId.isBlank() || token.isBlank()) return failMedia(localId, "Server tidak mengembalikan data foto yang valid.")
                    // The token is kept on the row so retry can send again without a new upload.
                    // The duration is 0 for photos.
                    adapter.updatePendingMedia(localId, mediaId, token, 0L)
                    // The local file is registered under the new media id, which
                    // loadRemoteMessageBitmap looks up through cachedFile before downloading.
                    DmMediaLoader.putFile(mediaId, prepared.file)
                    dispatch(localId, m.body, m.replyToId, "image", mediaId, token)
                    DmLocalMediaCache.trimAsync(cacheDir, listOf(prepared.file))
                }
                is ApiResult.Error -> failMedia(localId, r.message)
            }
        } finally {
            // This runs after a success, a failure or a cancellation alike, so the send button and
            // attachments are enabled again.
            mediaUploadInFlight = false
            applyBanner()
        }
    }

    private fun failMedia(localId: String, reason: String) {
        // The in-flight flag is not touched here; the caller's finally clears it.
        adapter.markFailed(localId, reason)
        toast(reason)
    }

    /** A received photo: the cached copy, else a download. */
    internal suspend fun loadRemoteMessageBitmap(@Suppress("UNUSED_PARAMETER") m: Msg, mediaId: String, url: String): Bitmap? {
        // A blank media id returns null without any network call. A cached file that fails to
        // decode falls through to the download.
        if (mediaId.isBlank()) return null
        DmMediaLoader.cachedFile(mediaId)?.let { file -> imageProcessor.decodeLocal(Uri.fromFile(file))?.let { return it } }
        val r = PttManager.dmApiCall { downloadMediaBytes(it, url) } as? ApiResult.Success ?: return null
        return imageProcessor.decodeBytes(r.data)
    }

    private fun showImageViewer(m: Msg, bitmap: Bitmap) {
        showChatDialog(R.layout.dialog_dm_image_viewer, true) { v, d ->
            v.findViewById<ImageView>(R.id.dmViewerImage).setImageBitmap(bitmap)
            v.findViewById<TextView>(R.id.dmViewerTitle).text = if (m.mine) "Anda" else peerName
            v.findViewById<TextView>(R.id.dmViewerCaption).apply {
                text = m.body
                visibility = if (m.body.isBlank()) View.GONE else View.VISIBLE
            }
            v.findViewById<View>(R.id.dmViewerClose).setOnClickListener { d.dismiss() }
        }
    }

    /** Starts a voice note after the microphone permission; the radio pauses while it records. */
    private fun startVoiceRecording() {
        if (!canCompose() || mediaUploadInFlight) return refuseSend()
        // Recording only starts from Idle, so a tap during recording or preview does nothing.
        if (voiceState != VoiceNoteState.Idle) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The method returns after the request; onRequestPermissionsResult calls it again on a
            // grant.
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
        }
        stopPlayback()
        // The state changes at once, before the radio wait, so a second tap is ignored and a
        // cancel during the wait takes effect.
        voiceState = voiceState.start(SystemClock.elapsedRealtime())
        lifecycleScope.launch {
            PttManager.beginDmVoiceRecording()
            // beginDmVoiceRecording can suspend. If the recording was cancelled meanwhile, for
            // example by onStop, the recorder is never started.
            if (voiceState !is VoiceNoteState.Recording) return@launch
            if (!voiceRecorder.start()) {
                voiceState = voiceState.cancel()
                releaseVoiceLease()
                return@launch toast("Mikrofon tidak dapat digunakan.")
            }
            // The start time is taken again once the recorder runs, so the wait for the radio
            // isn't counted in the note's length.
            voiceState = VoiceNoteState.Recording(SystemClock.elapsedRealtime())
            voiceLevels.clear()
            showVoicePanel()
            // The ticker is a child of this coroutine and runs every 100 ms until endVoiceSession
            // cancels it.
            voiceTicker = launch {
                while (true) {
                    tickVoice()
                    delay(100)
                }
            }
        }
    }

    private fun tickVoice() {
        val rec = voiceState as? VoiceNoteState.Recording ?: return
        if (voicePausedAt == 0L) {
            // The recorder stops itself at its length or size limit.
            if (!voiceRecorder.isRecording()) return finishVoiceRecording()
            // The amplitude is scaled to 0–100 against the 16-bit peak; a reading of 16 384 gives
            // about 50.
            voiceLevels += voiceRecorder.maxAmplitude() * 100f / 32_767f
            findViewById<DmWaveformView>(R.id.dmRecordingWaveform).setAmplitudes(voiceLevels.toList())
        }
        // The timer keeps running while paused, but voiceNow holds it at the pause.
        findViewById<TextView>(R.id.dmRecordingTimer).text = formatDuration(voiceNow() - rec.startedAtMs)
    }

    /** While paused the clock stands at the pause. */
    private fun voiceNow() = if (voicePausedAt > 0) voicePausedAt else SystemClock.elapsedRealtime()

    private fun toggleVoicePause() {
        val rec = voiceState as? VoiceNoteState.Recording ?: return
        val now = SystemClock.elapsedRealtime()
        if (voicePausedAt == 0L) {
            // If the pause fails, the state is left as it was and the panel isn't redrawn.
            if (!voiceRecorder.pause()) return
            voicePausedAt = now
        } else {
            stopPlayback()
            // Any review playback is stopped before resuming; if the resume fails, the pause stays
            // in place.
            if (!voiceRecorder.resume()) return toast("Rekaman tidak dapat dilanjutkan.")
            // The paused span is left out of the note's length.
            voiceState = rec.copy(startedAtMs = rec.startedAtMs + now - voicePausedAt)
            // Example: recording started at 10 000 ms, paused at 15 000 and resumed at 18 000, so
            // the start moves to 13 000 and the timer reads 0:05 again.
            voicePausedAt = 0L
        }
        showVoicePanel()
    }

    /** Ends the recording into the preview; a note shorter than the minimum is dropped. */
    private fun finishVoiceRecording() {
        val rec = voiceState as? VoiceNoteState.Recording ?: return
        stopPlayback()
        // The length is measured with voiceNow, so finishing while paused ends at the pause.
        // rec.stop gives null for a note that is too short.
        val note = rec.stop(voiceNow())
        val file = voiceRecorder.stop()
        endVoiceSession()
        voiceState = if (note == null || file == null) {
            // A file without a valid note is deleted, and the toast names whichever part failed.
            file?.delete()
            toast(if (note == null) "Pesan suara terlalu pendek." else "Rekaman gagal disimpan.")
            VoiceNoteState.Idle
        } else {
            note.copy(file = file)
        }
        showVoicePanel()
    }

    /** Cancels a voice note being recorded and says why. */
    internal fun cancelVoiceRecording(reason: String) {
        // Only a recording in progress is cancelled; a finished preview survives onStop.
        if (voiceState !is VoiceNoteState.Recording) return
        stopPlayback()
        voiceRecorder.cancel()
        endVoiceSession()
        voiceState = voiceState.cancel()
        showVoicePanel()
        if (reason.isNotBlank()) toast(reason)
    }

    private fun endVoiceSession() {
        // The ticker stops and the pause resets here. The radio lease taken by
        // beginDmVoiceRecording is released in its own coroutine.
        voiceTicker?.cancel()
        voicePausedAt = 0L
        lifecycleScope.launch { releaseVoiceLease() }
    }

    private fun discardVoicePreview() {
        stopPlayback()
        (voiceState as? VoiceNoteState.Preview)?.file?.delete()
        voiceState = voiceState.cancel()
        showVoicePanel()
    }

    private fun sendVoiceNote() {
        val note = voiceState as? VoiceNoteState.Preview ?: return
        if (!canCompose() || mediaUploadInFlight) return refuseSend()
        stopPlayback()
        // The state leaves Preview before the upload, so the panel shows the normal composer
        // again.
        voiceState = voiceState.cancel()
        showVoicePanel()
        // replyTarget is read before addOwn, which clears it.
        val reply = replyTarget
        val m = addOwn("", "audio", note.file, "audio/mp4", note.durationMs)
        mediaUploadInFlight = true
        applyBanner()
        lifecycleScope.launch { runVoiceNoteUpload(note.file, m.localId!!, note.durationMs, reply) }
    }

    private fun showVoicePanel() {
        // Visibility is derived only from voiceState and voicePausedAt, so this must be called
        // after every change to either.
        val recording = voiceState is VoiceNoteState.Recording
        val paused = recording && voicePausedAt > 0
        val note = voiceState as? VoiceNoteState.Preview
        fun show(id: Int, on: Boolean) {
            findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE
        }
        show(R.id.dmNormalComposerRow, !recording && note == null)
        show(R.id.dmRecordingPanel, recording)
        show(R.id.dmVoicePreviewPanel, note != null)
        show(R.id.dmRecordingLiveHeader, !paused)
        show(R.id.dmRecordingPausedHeader, paused)
        show(R.id.dmRecordingWaveform, !paused)
        listOf(R.id.dmVoicePausedReviewPlay, R.id.dmVoicePausedWaveform, R.id.dmVoicePausedDuration).forEach { show(it, paused) }
        findViewById<TextView>(R.id.dmVoicePauseLabel).text = if (paused) "Lanjut" else "Jeda"
        findViewById<ImageView>(R.id.dmVoicePause).setImageResource(if (paused) R.drawable.ic_dm_mic else R.drawable.ic_dm_pause)
        findViewById<DmWaveformView>(R.id.dmRecordingWaveform).alignSamplesToEnd = true
        for (id in listOf(R.id.dmVoicePausedWaveform, R.id.dmVoicePreviewWaveform)) {
            findViewById<DmWaveformView>(id).apply {
                compressSamplesToFit = true
                setAmplitudes(voiceLevels.toList())
            }
        }
        val rec = voiceState as? VoiceNoteState.Recording
        // While paused, the paused duration is the span from the adjusted start to the pause.
        if (paused && rec != null) findViewById<TextView>(R.id.dmVoicePausedDuration).text = formatDuration(voicePausedAt - rec.startedAtMs)
        if (note != null) findViewById<TextView>(R.id.dmVoicePreviewDuration).text = formatDuration(note.durationMs)
    }

    private fun formatDuration(ms: Long): String {
        // Shows whole seconds as m:ss; 65 400 ms gives 1:05, and a negative value gives 0:00.
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** Plays a note of ours from its file, or a received one once downloaded; a failed load is retried on the next tap. */
    private fun toggleMessagePlayback(m: Msg, key: String) {
        // Tapping the playing row again stops it.
        if (key == playingKey) return stopPlayback()
        // Our own notes play from their local file while it still exists; otherwise the file is
        // fetched by media id.
        val local = m.localUri?.let { Uri.parse(it).path }?.let(::File)?.takeIf { it.isFile }
        if (local != null) return play(local, key)
        val mediaId = m.mediaId ?: return
        lifecycleScope.launch {
            // remove both reads and clears the failed mark, so a key that failed before goes
            // through retryMediaFile this time.
            val retry = failedMedia.remove(key)
            when (val r = PttManager.dmApiCall { if (retry) retryMediaFile(it, mediaId, m) else loadMediaFile(it, mediaId, m) }) {
                is ApiResult.Success -> play(r.data, key)
                is ApiResult.Error -> {
                    failedMedia += key
                    // All rows are rebound so the failed row shows its retry label.
                    adapter.notifyDataSetChanged()
                    toast(r.message)
                }
            }
        }
    }

    private fun play(file: File, key: String, button: ImageView? = null, progress: DmWaveformView? = null) {
        // Any current playback stops first, so only one MediaPlayer exists at a time.
        stopPlayback()
        val p = MediaPlayer()
        try {
            p.setDataSource(file.absolutePath)
            p.prepare()
        } catch (e: Exception) {
            p.release()
            return toast("Pesan suara tidak dapat diputar.")
        }
        p.setOnCompletionListener { stopPlayback() }
        p.start()
        player = p
        playingKey = key
        playingButton = button
        playingProgress = progress
        // button and progress come only from the composer previews; message rows attach theirs in
        // bindAudio during the rebind below.
        button?.let { showPlaying(it, true) }
        adapter.notifyDataSetChanged()
        playbackTicker = lifecycleScope.launch {
            while (true) {
                // Progress is a fraction of the length. The duration is raised to at least 1 to
                // avoid dividing by zero, and updates are skipped while the user scrubs.
                if (playingProgress?.isScrubbing == false) playingProgress?.progress = p.currentPosition.toFloat() / p.duration.coerceAtLeast(1)
                delay(200)
            }
        }
    }

    private fun stopPlayback() {
        val p = player ?: return
        playbackTicker?.cancel()
        // stop can throw in some player states; release follows regardless.
        runCatching { p.stop() }
        p.release()
        player = null
        playingKey = null
        playingButton?.let { showPlaying(it, false) }
        playingProgress?.progress = 0f
        playingButton = null
        playingProgress = null
        adapter.notifyDataSetChanged()
    }

    private fun showPlaying(button: ImageView, playing: Boolean) {
        button.setImageResource(if (playing) R.drawable.ic_dm_pause else R.drawable.ic_dm_play)
        button.contentDescription = if (playing) "Jeda" else "Putar"
    }

    private fun setReplyTarget(m: Msg?) {
        replyTarget = m
        findViewById<View>(R.id.dmReplyComposerPreview).visibility = if (m == null) View.GONE else View.VISIBLE
        if (m == null) return
        findViewById<TextView>(R.id.dmReplyComposerTitle).text = if (m.mine) "Membalas Anda" else "Membalas $peerName"
        findViewById<TextView>(R.id.dmReplyComposerBody).text = previewText(m.messageType, m.body)
    }

    /**
     * An image with a blank caption shows the image placeholder, audio always shows its
     * placeholder, and a null body gives an empty string.
     */
    private fun previewText(type: String?, body: String?) = when (type) {
        "image" -> body?.ifBlank { null } ?: "Gambar"
        "audio" -> "Pesan suara"
        else -> body.orEmpty()
    }

    private fun showMessageActions(m: Msg) {
        // Only messages with a server id get actions, so rows still sending can't be quoted or
        // reported.
        if (m.id <= 0) return
        val actions = mutableListOf<DmDialogUi.Action>()
        if (canCompose()) actions += DmDialogUi.Action("Balas", "Kutip pesan ini", R.drawable.ic_dm_reply) { setReplyTarget(m) }
        if (!m.mine && !isSystem) {
            actions += DmDialogUi.Action("Laporkan pesan", "Kirim ke moderator", R.drawable.ic_flag, destructive = true) {
                showReportReasons(m.id)
            }
        }
        if (actions.isNotEmpty()) DmDialogUi.showActionSheet(this, peerName, previewText(m.messageType, m.body), actions)
    }

    private fun showReportReasons(messageId: Int) {
        val reasons = listOf("spam" to "Spam", "harassment" to "Pelecehan", "inappropriate" to "Konten tidak pantas", "other" to "Lainnya")
        DmDialogUi.showActionSheet(
            this, "Alasan laporan", "Pilih alasan melaporkan pesan ini.",
            reasons.map { (code, label) ->
                DmDialogUi.Action(label, iconRes = R.drawable.ic_flag) {
                    // Taps while a report is running are ignored.
                    if (!reportOperationInFlight) {
                        reportOperationInFlight = true
                        lifecycleScope.launch { reportMessage(messageId, code) }
                    }
                }
            },
        )
    }

    private fun showChatMenu() {
        if (isSystem) return
        // The menu offers unblock only for a block we set; otherwise it offers block, after a
        // confirmation.
        val action = if (blockedByMe) {
            DmDialogUi.Action("Buka blokir", "Izinkan $peerName mengirim pesan lagi", R.drawable.ic_lock_outline) {
                toggleBlock { PttManager.dmApiCall(ToggleBlockUnblockCall(this)::invoke) }
            }
        } else {
            DmDialogUi.Action("Blokir", "$peerName tidak dapat mengirim pesan kepada Anda", R.drawable.ic_lock_outline, destructive = true) {
                DmDialogUi.showConfirm(
                    this, R.drawable.ic_lock_outline, "Blokir $peerName?",
                    "Pesan dan colek dari pengguna ini akan ditolak.", "Blokir", destructive = true,
                ) { toggleBlock { PttManager.dmApiCall(ToggleBlockCall(this)::invoke) } }
            }
        }
        DmDialogUi.showActionSheet(this, peerName, "", listOf(action))
    }

    private fun toggleBlock(call: suspend () -> ApiResult<JSONObject>) {
        lifecycleScope.launch {
            // On success the block state is read back from the server instead of being flipped
            // locally.
            when (val r = call()) {
                is ApiResult.Success -> refreshBlockStatus()
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    /**
     * The current UTC time to the second, ending in Z; it is used for rows until the server gives
     * them their own time.
     */
    private fun isoNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Only the first 19 characters are read, as UTC; a space instead of T is accepted. Fractions
     * and zone suffixes are cut off, and text that can't be parsed gives null.
     */
    private fun parseIso(iso: String): Date? = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(iso.take(19).replace(' ', 'T'))
    }.getOrNull()

    /** Messages oldest first, with a date row before each new day. */
    inner class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val msgs = mutableListOf<Msg>()
        // rows is msgs with a String day label before each day's first message. Adapter positions
        // index rows, not msgs.
        private var rows = listOf<Any>()

        // Rows are rebuilt after every change and the whole list is refreshed. A message whose
        // time can't be parsed is placed under today.
        private fun changed() {
            val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
            val out = mutableListOf<Any>()
            var lastDay = ""
            for (m in msgs) {
                val date = parseIso(m.createdAt) ?: Date()
                val day = dayFormat.format(date)
                if (day != lastDay) out += dayLabel(date, day, dayFormat)
                lastDay = day
                out += m
            }
            rows = out
            notifyDataSetChanged()
        }

        // Today and yesterday are found by comparing the day key with now and with now minus 86
        // 400 000 ms. Other days are written in full with the Indonesian locale.
        private fun dayLabel(date: Date, day: String, f: SimpleDateFormat): String = when (day) {
            f.format(Date()) -> "Hari ini"
            f.format(Date(System.currentTimeMillis() - 86_400_000L)) -> "Kemarin"
            else -> SimpleDateFormat("d MMMM yyyy", Locale("id", "ID")).format(date)
        }

        // Returns the first message with a server id, which is the oldest one loaded; local sends
        // (id 0) are skipped.
        fun oldestId(): Int = msgs.firstOrNull { it.id > 0 }?.id ?: 0

        fun hasMessageId(id: Int): Boolean = msgs.any { it.id == id }

        fun add(m: Msg) {
            msgs += m
            changed()
        }

        /** The newest page from the server, keeping our sends it doesn't hold yet. */
        fun setHistory(page: List<Msg>) {
            // Our rows with no server id yet are kept after the new page, so a refresh doesn't
            // drop sends in flight.
            val unsent = msgs.filter { it.id <= 0 }
            msgs.clear()
            msgs += page
            msgs += unsent
            changed()
        }

        fun prepend(page: List<Msg>) {
            // Ids already held are skipped, so an overlapping page adds no duplicates.
            msgs.addAll(0, page.filter { !hasMessageId(it.id) })
            changed()
        }

        fun indexOfLocal(localId: String): Int = msgs.indexOfFirst { it.localId == localId }

        fun update(localId: String, change: (Msg) -> Msg) {
            val i = indexOfLocal(localId)
            // An unknown local id is ignored, for example a row already replaced by a history
            // refresh.
            if (i < 0) return
            msgs[i] = change(msgs[i])
            changed()
        }

        fun markFailed(localId: String, reason: String) = update(localId) { it.copy(status = Status.FAILED, failReason = reason) }

        fun markSent(
            localId: String, messageId: Int, createdAt: String, messageType: String, mediaId: String?, mediaUrl: String?,
            mediaMime: String?, mediaDurationMs: Long?, replyToId: Int?, replyToBody: String?, replyToSenderName: String?,
            replyToType: String?, requestPending: Boolean,
        ) {
            // A pending request raises the outgoing-request banner, and the row gets SENT instead
            // of DELIVERED.
            if (requestPending) {
                outgoingRequestPending = true
                applyBanner()
            }
            update(localId) {
                // Server values win; a null or blank value keeps what the local row already had.
                it.copy(
                    id = messageId, createdAt = createdAt.ifBlank { it.createdAt }, messageType = normalizedMessageType(messageType),
                    mediaId = mediaId ?: it.mediaId, mediaUrl = mediaUrl ?: it.mediaUrl, mediaMime = mediaMime ?: it.mediaMime,
                    mediaDurationMs = mediaDurationMs ?: it.mediaDurationMs, replyToId = replyToId ?: it.replyToId,
                    replyToBody = replyToBody ?: it.replyToBody, replyToSenderName = replyToSenderName ?: it.replyToSenderName,
                    replyToType = replyToType ?: it.replyToType,
                    status = if (requestPending) Status.SENT else Status.DELIVERED, failReason = null,
                )
            }
        }

        fun markAllMineRead() {
            // Only our rows with a server id are changed; rows still sending keep their status.
            msgs.replaceAll { if (it.mine && it.id > 0) it.copy(status = Status.READ) else it }
            changed()
        }

        fun updatePendingMedia(localId: String, mediaId: String, uploadToken: String, durationMs: Long) =
            update(localId) { it.copy(mediaId = mediaId, uploadToken = uploadToken, mediaDurationMs = durationMs) }

        override fun getItemCount() = rows.size

        // A Msg row is type 1 and a day label is type 0; onCreateViewHolder picks the layout from
        // this.
        override fun getItemViewType(position: Int) = if (rows[position] is Msg) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) R.layout.item_dm_message else R.layout.item_date_separator
            return object : RecyclerView.ViewHolder(layoutInflater.inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            // A day label row only sets its text and returns.
            val m = rows[position] as? Msg ?: run {
                v.findViewById<TextView>(R.id.dateSepLabel).text = rows[position] as String
                return
            }
            // Picks the view on our side or the peer's side of the row layout, according to who
            // sent the message.
            fun <T : View> side(mine: Int, peer: Int): T = v.findViewById(if (m.mine) mine else peer)
            v.findViewById<View>(R.id.dmRowMine).visibility = if (m.mine) View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.dmRowPeer).visibility = if (m.mine) View.GONE else View.VISIBLE
            side<TextView>(R.id.dmBodyMine, R.id.dmBodyPeer).apply {
                text = previewText(m.messageType, m.body)
                // A photo or voice note with no caption hides the text view.
                visibility = if (m.messageType != "text" && m.body.isBlank()) View.GONE else View.VISIBLE
            }
            val image = side<ImageView>(R.id.dmImageMine, R.id.dmImagePeer)
            image.visibility = if (m.messageType == "image") View.VISIBLE else View.GONE
            if (m.messageType == "image") bindImage(image, m)
            side<View>(R.id.dmAudioMine, R.id.dmAudioPeer).visibility = if (m.messageType == "audio") View.VISIBLE else View.GONE
            if (m.messageType == "audio") {
                bindAudio(m, side(R.id.dmAudioPlayMine, R.id.dmAudioPlayPeer), side(R.id.dmAudioProgressMine, R.id.dmAudioProgressPeer),
                    side(R.id.dmAudioDurationMine, R.id.dmAudioDurationPeer))
            }
            val time = parseIso(m.createdAt)?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }.orEmpty()
            side<TextView>(R.id.dmTimeMine, R.id.dmTimePeer).text =
                if (m.status == Status.FAILED) "Gagal · ketuk untuk kirim ulang" else time
            side<View>(R.id.dmReplyMine, R.id.dmReplyPeer).visibility = if (m.replyToId != null) View.VISIBLE else View.GONE
            side<TextView>(R.id.dmReplyTitleMine, R.id.dmReplyTitlePeer).text = m.replyToSenderName.orEmpty()
            side<TextView>(R.id.dmReplyBodyMine, R.id.dmReplyBodyPeer).text = previewText(m.replyToType, m.replyToBody)
            if (m.mine) {
                val tick = v.findViewById<ImageView>(R.id.dmTickMine)
                // SENDING and FAILED rows show no tick.
                val res = when (m.status) {
                    Status.SENT -> R.drawable.dm_check_sent
                    Status.DELIVERED -> R.drawable.dm_check_delivered
                    Status.READ -> R.drawable.dm_check_read
                    else -> 0
                }
                tick.visibility = if (res == 0) View.GONE else View.VISIBLE
                if (res != 0) tick.setImageResource(res)
                tick.contentDescription = when (m.status) {
                    Status.SENT -> "Terkirim"
                    Status.DELIVERED -> "Tersampaikan"
                    Status.READ -> "Dibaca"
                    else -> null
                }
            }
            val bubble = side<View>(R.id.dmBubbleMine, R.id.dmBubblePeer)
            // Only a failed bubble reacts to a tap, and the tap sends it again.
            bubble.setOnClickListener { if (m.status == Status.FAILED) retry(m) }
            bubble.setOnLongClickListener {
                showMessageActions(m)
                true
            }
        }
    }

    /** Keyed by our send's local id, else the media id; each picture is decoded once. */
    private fun bindImage(view: ImageView, m: Msg) {
        val key = m.localId ?: m.mediaId ?: return
        // The tag records which key the view now shows. Because views are recycled, a finished
        // load is applied only while the tag still matches.
        view.tag = key
        view.setImageBitmap(bitmaps[key])
        view.setOnClickListener { bitmaps[key]?.let { showImageViewer(m, it) } }
        // add returns false when a load for this key is already running.
        if (bitmaps[key] != null || !loadingImages.add(key)) return
        lifecycleScope.launch {
            // Without a media URL from the server, the path is built from the media id.
            val url = m.mediaUrl ?: "/api/dm-media/${m.mediaId}"
            val bitmap = withContext(Dispatchers.IO) { loadMessageImageOrRemote(m.localUri, m, m.mediaId.orEmpty(), url) }
            loadingImages.remove(key)
            // A failed load stores nothing, so a later bind tries again.
            bitmaps[key] = bitmap ?: return@launch
            if (view.tag == key) view.setImageBitmap(bitmap)
        }
    }

    private fun bindAudio(m: Msg, play: ImageView, wave: DmWaveformView, duration: TextView) {
        val key = m.localId ?: m.mediaId ?: return
        val playing = key == playingKey
        showPlaying(play, playing)
        duration.text = if (key in failedMedia) "Gagal · ketuk untuk ulang" else formatDuration(m.mediaDurationMs ?: 0L)
        if (playing) {
            // The playing row's current button and waveform are attached again after a rebind, so
            // the ticker and stopPlayback reach the views on screen.
            playingButton = play
            playingProgress = wave
        } else {
            wave.progress = 0f
        }
        play.setOnClickListener { toggleMessagePlayback(m, key) }
        // Seeking only works on the row that is playing; for example, 0.5 of a 60 000 ms note
        // seeks to 30 000.
        wave.onSeekCommit = { fraction -> if (key == playingKey) player?.let { it.seekTo((fraction * it.duration).toInt()) } }
    }

    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PEER_AVATAR = "peer_avatar"
        const val EXTRA_SELF_VERIFIED = "self_verified"
        const val EXTRA_PEER_ONLINE = "peer_online"
        const val EXTRA_PEER_CHANNEL = "peer_channel"
        const val EXTRA_IS_SYSTEM = "is_system"
        const val EXTRA_READ_ONLY = "read_only"
        /**
         * An own send with no answer within this time is marked failed.
         */
        private const val ACK_TIMEOUT_MS = 15_000L
        private const val REQUEST_RECORD_AUDIO = 41

        fun open(
            ctx: Context,
            peerId: Int,
            peerName: String,
            peerAvatar: String?,
            selfVerified: Boolean,
            online: Boolean,
            channel: Int,
            isSystem: Boolean,
            readOnly: Boolean,
        ) {
            // Outside an activity, NEW_TASK is required to start an activity from this context.
            ctx.startActivity(
                Intent(ctx, DirectChatActivity::class.java)
                    .putExtra(EXTRA_PEER_ID, peerId)
                    .putExtra(EXTRA_PEER_NAME, peerName)
                    .putExtra(EXTRA_PEER_AVATAR, peerAvatar)
                    .putExtra(EXTRA_SELF_VERIFIED, selfVerified)
                    .putExtra(EXTRA_PEER_ONLINE, online)
                    .putExtra(EXTRA_PEER_CHANNEL, channel)
                    .putExtra(EXTRA_IS_SYSTEM, isSystem)
                    .putExtra(EXTRA_READ_ONLY, readOnly)
                    .apply { if (ctx !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
            )
        }
    }
}
