package id.landefen.free

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.dmMarkRead
import id.landefen.free.net.ApiResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Chat pribadi satu lawan satu: riwayat, kirim teks dengan tanda terkirim/dibaca, draf, balasan, blokir dan laporan. */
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

    enum class Status { SENDING, SENT, DELIVERED, READ, FAILED }

    internal var peerId = 0
    private var peerName = ""
    private var isSystem = false
    private var readOnly = false
    internal lateinit var store: UserDataStore
    internal lateinit var adapter: ChatAdapter
    internal val pendingSends = mutableSetOf<String>()
    private val ackJobs = mutableMapOf<String, Job>()

    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var banner: TextView
    private lateinit var subtitle: TextView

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
    internal var myChannel = 0
    internal var peerChannel = -1
    internal var draftStateGeneration = 0L
    internal var peerTypingTimeoutJob: Job? = null
    internal var draftSaveJob: Job? = null
    internal var lastDraftText = ""
    private var localTyping = false
    private var localTypingJob: Job? = null
    private var replyTarget: Msg? = null
    private var historyLoading = false
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        PttManager.init(applicationContext)
        setContentView(R.layout.activity_direct_chat)
        PocScreen.attach(this)
        store = UserDataStore(applicationContext)
        peerId = intent.getIntExtra(EXTRA_PEER_ID, 0)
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
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy < 0 && !rv.canScrollVertically(-1)) loadOlder()
            }
        })

        input = findViewById(R.id.dmInput)
        findViewById<View>(R.id.dmSend).setOnClickListener { sendText() }
        if (isSystem || readOnly) findViewById<View>(R.id.dmComposer).visibility = View.GONE

        lifecycleScope.launch {
            restoringDraft = true
            val draft = store.getDmDraft(peerId).ifBlank { store.getDmPendingDrafts(peerId).lastOrNull()?.body.orEmpty() }
            lastDraftText = draft
            if (draft.isNotBlank()) input.setText(draft)
            restoringDraft = false
            input.addTextChangedListener(DraftTextWatcher(this@DirectChatActivity))
            updateSendButtonMode()
        }
        lifecycleScope.launch {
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
        markRead()
    }

    override fun onPause() {
        stopLocalTyping()
        super.onPause()
    }

    override fun onDestroy() {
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

    internal fun normalizedMessageType(type: String): String = when (type.lowercase()) {
        "image", "photo" -> "image"
        "audio", "voice" -> "audio"
        else -> "text"
    }

    internal fun scrollToLastMessage() {
        if (adapter.itemCount > 0) list.scrollToPosition(adapter.itemCount - 1)
    }

    private fun canCompose(): Boolean = !readOnly && !isSystem && !blocked && canSendDm && !peerDmDisabled &&
        !friendLimitReadOnly && !(friendshipConfirmed && !areFriends)

    /** Shows the most important reason sending is limited, or hides the banner. */
    internal fun applyBanner() {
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
            peerChannel > 0 -> "● Online · Channel ${peerChannel.toString().padStart(3, '0')}"
            else -> "● Online"
        }
    }

    internal fun updateSendButtonMode() {
        val send = findViewById<ImageButton>(R.id.dmSend)
        send.setImageResource(if (input.text.isNullOrBlank()) R.drawable.ic_dm_mic else R.drawable.ic_send)
        send.isEnabled = canCompose() && !mediaUploadInFlight
    }

    internal fun handleComposerTyping(text: String) {
        if (text.isBlank() || !radioConnected) return stopLocalTyping()
        if (!localTyping) localTyping = PttManager.sendDmTyping(peerId, true)
        localTypingJob?.cancel()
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
        if (peerId > 0) lifecycleScope.launch { dmMarkRead(peerId) }
    }

    private fun refreshPresence() {
        if (isSystem) return
        lifecycleScope.launch {
            val r = PttManager.dmApiCall { fetchDmPresence(it, peerId) } as? ApiResult.Success ?: return@launch
            peerOnline = r.data.optBoolean("online")
            presenceConfirmed = true
            if (!r.data.optBoolean("dm_enabled", true)) peerDmDisabled = true
            sameChannel = peerOnline && peerChannel == myChannel
            applyBanner()
            updateSubtitle()
        }
    }

    /** Loads the newest page again; relationship flags come with it. */
    internal fun loadHistory() = loadPage(0)

    private fun loadOlder() {
        val oldest = adapter.oldestId()
        if (hasMore && oldest > 0) loadPage(oldest)
    }

    private fun loadPage(beforeId: Int) {
        if (historyLoading) return
        historyLoading = true
        lifecycleScope.launch {
            val r = PttManager.dmApiCall { fetchDmHistory(it, beforeId) }
            historyLoading = false
            when (r) {
                is ApiResult.Success -> {
                    val items = r.data.optJSONArray("items")
                    val page = (0 until (items?.length() ?: 0)).mapNotNull { items!!.optJSONObject(it) }.map(::toMsg)
                    hasMore = r.data.optBoolean("has_more")
                    applyRelationship(r.data)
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
        fun str(key: String) = o.optString(key).takeUnless { it.isBlank() || o.isNull(key) }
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
        blocked = blockedByMe || data.optBoolean("blocked_by_peer")
        applyBanner()
    }

    /** Asks the server whether either side blocks the other. */
    internal fun refreshBlockStatus() {
        lifecycleScope.launch {
            val r = PttManager.dmApiCall { refreshBlockStatusRes(it) }
            if (r is ApiResult.Success) applyRelationship(r.data)
        }
    }

    private fun sendText() {
        val body = input.text?.toString().orEmpty().trim()
        if (body.isEmpty()) return
        if (!canCompose()) return toast(banner.text.toString().ifBlank { "Pesan tidak dapat dikirim." })
        val localId = UUID.randomUUID().toString()
        val reply = replyTarget
        adapter.add(
            Msg(
                0, true, body, isoNow(), replyToId = reply?.id, replyToBody = reply?.body,
                replyToSenderName = reply?.let { if (it.mine) "Anda" else peerName }, replyToType = reply?.messageType,
                localId = localId, status = Status.SENDING,
            ),
        )
        scrollToLastMessage()
        lifecycleScope.launch { rememberDraftUntilAck(store, peerId, localId, body) }
        suppressNextBlankDraftWrite = true
        input.setText("")
        setReplyTarget(null)
        stopLocalTyping()
        dispatch(localId, body, reply?.id)
    }

    private fun dispatch(localId: String, body: String, replyToId: Int?) {
        if (PttManager.sendDirectMessage(localId, peerId, body, "text", null, null, replyToId)) {
            pendingSends.add(localId)
            scheduleAckTimeout(localId)
        } else {
            adapter.markFailed(localId, "Tidak terhubung ke server")
            toast("Tidak terhubung ke server.")
        }
    }

    /** A send with no answer within 15 s is marked failed; a tap sends it again. */
    internal fun scheduleAckTimeout(localId: String) {
        cancelAckTimeout(localId)
        ackJobs[localId] = lifecycleScope.launch {
            delay(ACK_TIMEOUT_MS)
            ackJobs.remove(localId)
            if (pendingSends.remove(localId)) adapter.markFailed(localId, "Server tidak menjawab")
        }
    }

    internal fun cancelAckTimeout(localId: String) {
        ackJobs.remove(localId)?.cancel()
    }

    internal fun clearDraftAfterAck(localId: String) {
        lifecycleScope.launch { store.acknowledgeDmPendingDraft(peerId, localId) }
    }

    private fun retry(m: Msg) {
        val localId = m.localId ?: return
        if (!canCompose() || m.messageType != "text") return
        adapter.update(localId) { it.copy(status = Status.SENDING, failReason = null) }
        dispatch(localId, m.body, m.replyToId)
    }

    /** Cancels a voice note being recorded and says why; text-only chat records none. */
    internal fun cancelVoiceRecording(@Suppress("UNUSED_PARAMETER") reason: String) = Unit

    private fun setReplyTarget(m: Msg?) {
        replyTarget = m
        findViewById<View>(R.id.dmReplyComposerPreview).visibility = if (m == null) View.GONE else View.VISIBLE
        if (m == null) return
        findViewById<TextView>(R.id.dmReplyComposerTitle).text = if (m.mine) "Membalas Anda" else "Membalas $peerName"
        findViewById<TextView>(R.id.dmReplyComposerBody).text = previewText(m.messageType, m.body)
    }

    private fun previewText(type: String?, body: String?) = when (type) {
        "image" -> body?.ifBlank { null } ?: "Gambar"
        "audio" -> "Pesan suara"
        else -> body.orEmpty()
    }

    private fun showMessageActions(m: Msg) {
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
                    if (!reportOperationInFlight) {
                        reportOperationInFlight = true
                        lifecycleScope.launch { reportMessageId(messageId, code) }
                    }
                }
            },
        )
    }

    private fun showChatMenu() {
        if (isSystem) return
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
            when (val r = call()) {
                is ApiResult.Success -> refreshBlockStatus()
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    private fun isoNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun parseIso(iso: String): Date? = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(iso.take(19).replace(' ', 'T'))
    }.getOrNull()

    /** Messages oldest first, with a date row before each new day. */
    inner class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val msgs = mutableListOf<Msg>()
        private var rows = listOf<Any>()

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

        private fun dayLabel(date: Date, day: String, f: SimpleDateFormat): String = when (day) {
            f.format(Date()) -> "Hari ini"
            f.format(Date(System.currentTimeMillis() - 86_400_000L)) -> "Kemarin"
            else -> SimpleDateFormat("d MMMM yyyy", Locale("id", "ID")).format(date)
        }

        fun oldestId(): Int = msgs.firstOrNull { it.id > 0 }?.id ?: 0

        fun hasMessageId(id: Int): Boolean = msgs.any { it.id == id }

        fun add(m: Msg) {
            msgs += m
            changed()
        }

        /** The newest page from the server, keeping our sends it doesn't hold yet. */
        fun setHistory(page: List<Msg>) {
            val unsent = msgs.filter { it.id <= 0 }
            msgs.clear()
            msgs += page
            msgs += unsent
            changed()
        }

        fun prepend(page: List<Msg>) {
            msgs.addAll(0, page.filter { !hasMessageId(it.id) })
            changed()
        }

        fun indexOfLocal(localId: String): Int = msgs.indexOfFirst { it.localId == localId }

        fun update(localId: String, change: (Msg) -> Msg) {
            val i = indexOfLocal(localId)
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
            if (requestPending) {
                outgoingRequestPending = true
                applyBanner()
            }
            update(localId) {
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
            msgs.replaceAll { if (it.mine && it.id > 0) it.copy(status = Status.READ) else it }
            changed()
        }

        fun updatePendingMedia(localId: String, mediaId: String, uploadToken: String, durationMs: Long) =
            update(localId) { it.copy(mediaId = mediaId, uploadToken = uploadToken, mediaDurationMs = durationMs) }

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = if (rows[position] is Msg) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) R.layout.item_dm_message else R.layout.item_date_separator
            return object : RecyclerView.ViewHolder(layoutInflater.inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            val m = rows[position] as? Msg ?: run {
                v.findViewById<TextView>(R.id.dateSepLabel).text = rows[position] as String
                return
            }
            fun <T : View> side(mine: Int, peer: Int): T = v.findViewById(if (m.mine) mine else peer)
            v.findViewById<View>(R.id.dmRowMine).visibility = if (m.mine) View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.dmRowPeer).visibility = if (m.mine) View.GONE else View.VISIBLE
            side<TextView>(R.id.dmBodyMine, R.id.dmBodyPeer).text = previewText(m.messageType, m.body)
            val time = parseIso(m.createdAt)?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }.orEmpty()
            side<TextView>(R.id.dmTimeMine, R.id.dmTimePeer).text =
                if (m.status == Status.FAILED) "Gagal · ketuk untuk kirim ulang" else time
            side<View>(R.id.dmReplyMine, R.id.dmReplyPeer).visibility = if (m.replyToId != null) View.VISIBLE else View.GONE
            side<TextView>(R.id.dmReplyTitleMine, R.id.dmReplyTitlePeer).text = m.replyToSenderName.orEmpty()
            side<TextView>(R.id.dmReplyBodyMine, R.id.dmReplyBodyPeer).text = previewText(m.replyToType, m.replyToBody)
            if (m.mine) {
                val tick = v.findViewById<ImageView>(R.id.dmTickMine)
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
            bubble.setOnClickListener { if (m.status == Status.FAILED) retry(m) }
            bubble.setOnLongClickListener {
                showMessageActions(m)
                true
            }
        }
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
        private const val ACK_TIMEOUT_MS = 15_000L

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
            ctx.startActivity(
                Intent(ctx, DirectChatActivity::class.java)
                    .putExtra(EXTRA_PEER_ID, peerId)
                    .putExtra(EXTRA_PEER_NAME, peerName)
                    .putExtra(EXTRA_PEER_AVATAR, peerAvatar)
                    .putExtra(EXTRA_SELF_VERIFIED, selfVerified)
                    .putExtra(EXTRA_PEER_ONLINE, online)
                    .putExtra(EXTRA_PEER_CHANNEL, channel)
                    .putExtra(EXTRA_IS_SYSTEM, isSystem)
                    .putExtra(EXTRA_READ_ONLY, readOnly),
            )
        }
    }
}
