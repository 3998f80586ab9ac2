/*
 * Shows one of four direct-message lists (conversation inbox, friends, friend requests or blocked
 * users) from a list endpoint chosen by the launch mode and the active tab, and keeps the rows
 * current from PttManager flows. In inbox mode the whole content stays hidden until the DM PIN
 * passes or the launching intent says it already passed; other modes open at once. `load` owns
 * every list fetch, with a busy flag, a generation counter and a one-slot queue for forced
 * reloads. Row actions (accept, reject, block, unblock, unfriend, delete) call the API through
 * `PttManager.dmApiCall`, then reload or resync unread counts. Deletes first change the adapter
 * and the unread snapshot, and reload only if the server call fails.
 */
package id.landefen.free

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import id.landefen.free.net.dmBlocks
import id.landefen.free.net.dmConversations
import org.json.JSONObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Kotak masuk DM: 3 tab (Kotak Masuk / Permintaan / Blokir), PIN sebelum mulai, hapus selektif.
 */
class DmInboxActivity : AppCompatActivity() {

    /**
     * One list row, built by toConvs from the server JSON or by upsertIncoming from a live
     * message. channel is -1 when the reply has no channel, and only values above 0 are shown.
     * canMessage false dims the row in friends mode and blocks the friend actions. isSystem swaps
     * the avatar for the launcher icon.
     */
    data class Conv(
        val peerId: Int,
        val peerName: String,
        val peerCode: String,
        val peerAvatar: String?,
        val lastMessage: String,
        val lastMessageId: Int,
        val lastAt: String,
        val unread: Int,
        val online: Boolean,
        val channel: Int,
        val canMessage: Boolean = true,
        val isSystem: Boolean = false,
    )

    /**
     * Only inbox mode switches between these tabs. Requests and blocked modes set their tab once
     * in onCreate and keep it.
     */
    internal enum class InboxTab { CHATS, REQUESTS, BLOCKED }

    internal lateinit var store: UserDataStore
    private lateinit var empty: View
    private lateinit var error: TextView
    private lateinit var emptyText: TextView
    private lateinit var subtitle: TextView
    private lateinit var listView: RecyclerView
    private lateinit var adapter: ConvAdapter
    private lateinit var tabChats: TextView
    private lateinit var tabRequests: TextView
    private lateinit var tabBlocked: TextView
    private lateinit var title: TextView
    private lateinit var deleteSelected: ImageButton
    private lateinit var more: ImageButton

    /**
     * Together with listMode, this picks the endpoint in load, what a click does in
     * onConversationClick and the labels in refreshTabs.
     */
    internal var activeTab = InboxTab.CHATS
    /**
     * True while a fetch is running. A second load in that time is dropped, or queued if it is
     * forced.
     */
    private var loading = false
    /**
     * Raised once per fetch that really starts. A finished fetch applies its result only if no
     * newer fetch has started since.
     */
    private var loadGeneration = 0L
    /**
     * Set by forced loads that arrive while a fetch is running. However many arrive, they collapse
     * into one more forced load after it ends.
     */
    private var reloadQueued = false
    /**
     * Multi-select mode for deleting conversations. Only beginSelection and selectAll turn it on,
     * and they only do so on the chats tab.
     */
    private var selecting = false
    /**
     * Pending friend request count shown in the Permintaan tab label. It is set from the requests
     * reply and lowered by one after a block.
     */
    internal var requestCount = 0
    /**
     * Read from the "self_verified" intent extra and defaults to true when the extra is absent.
     */
    internal var isVerified = true
    /**
     * Gate for everything that needs the PIN to be passed first. onResume and the STARTED block
     * skip their unread sync until it is true.
     */
    internal var inboxUnlocked = false

    /**
     * Launch mode from EXTRA_MODE. Any value other than the four known modes falls back to
     * MODE_INBOX.
     */
    internal var listMode: String = MODE_INBOX

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PttManager is set up before the layout, because the flows collected below and the PIN
        // check rely on it.
        PocScreen.configure(this)
        PttManager.init(applicationContext)
        setContentView(R.layout.activity_dm_inbox)
        PocScreen.attach(this)
        store = UserDataStore(applicationContext)
        // Read here and not used again in this file.
        isVerified = intent.getBooleanExtra("self_verified", true)
        val requested = intent.getStringExtra(EXTRA_MODE) ?: MODE_INBOX
        listMode = when (requested) {
            // Only the four known mode strings pass through. A missing or unknown extra gives the
            // inbox.
            MODE_FRIENDS, MODE_REQUESTS, MODE_BLOCKED, MODE_INBOX -> requested
            else -> MODE_INBOX
        }

        // Sembunyikan seluruh konten sampai PIN DM sah.
        findViewById<ViewGroup>(android.R.id.content).visibility = View.INVISIBLE

        findViewById<ImageButton>(R.id.inboxBack).setOnClickListener {
            // Back leaves selection mode first and needs a second press to close the screen. The
            // callback below applies the same rule to the system back gesture.
            if (selecting) endSelection() else finish()
        }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (selecting) endSelection() else finish()
                }
            },
        )

        title = findViewById(R.id.inboxTitle)
        subtitle = findViewById(R.id.inboxSubtitle)
        emptyText = findViewById(R.id.inboxEmptyText)
        tabChats = findViewById(R.id.inboxTabChats)
        tabRequests = findViewById(R.id.inboxTabRequests)
        tabBlocked = findViewById(R.id.inboxTabBlocked)
        // The requests and blocked modes fix their tab here, before refreshTabs colors the tabs
        // and before the first load picks its endpoint.
        if (listMode == MODE_REQUESTS) activeTab = InboxTab.REQUESTS
        if (listMode == MODE_BLOCKED) activeTab = InboxTab.BLOCKED
        tabChats.setOnClickListener { switchTab(InboxTab.CHATS) }
        tabRequests.setOnClickListener { switchTab(InboxTab.REQUESTS) }
        tabBlocked.setOnClickListener { switchTab(InboxTab.BLOCKED) }

        deleteSelected = findViewById(R.id.inboxDeleteSelected)
        more = findViewById(R.id.inboxMore)
        deleteSelected.setOnClickListener { confirmDeleteSelected() }
        more.setOnClickListener { showInboxMenu() }

        // Tab visibility and the title have to be set before refreshTabs, which only changes
        // colors and labels.
        configureListMode()
        refreshTabs()

        empty = findViewById(R.id.inboxEmpty)
        error = findViewById(R.id.inboxError)
        listView = findViewById(R.id.inboxList)
        // In inbox mode a long press starts selection. In the other modes it does the same as a
        // tap.
        adapter = ConvAdapter(
            onClick = { onConversationClick(it) },
            onLongClick = {
                if (listMode == MODE_INBOX) beginSelection(it) else onConversationClick(it)
            },
        )
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        lifecycleScope.launch {
            // Every change in the per-peer unread map rewrites the badges. Peers missing from the
            // map drop to 0.
            PttManager.dmUnreadByPeer.collect { map ->
                adapter.refreshBadges(map)
            }
        }
        lifecycleScope.launch {
            // The friends list and the requests and blocked tabs ignore live messages, so a sender
            // never appears as a new row in them.
            PttManager.dmIncoming.collect { message ->
                // Only the conversations list takes the sender as a row (as load picks its list).
                if (listMode != MODE_FRIENDS && activeTab == InboxTab.CHATS) adapter.upsertIncoming(
                    message.peerId,
                    message.peerName,
                    message.peerAvatar,
                    message.body,
                    message.createdAt,
                )
            }
        }
        lifecycleScope.launch {
            // Any friend event forces a refetch, queued if a fetch is already running.
            PttManager.friendEvents.collect { load(force = true) }
        }
        lifecycleScope.launch {
            // This block restarts each time the activity reaches STARTED and is cancelled when it
            // drops below. The unread sync waits for the PIN, but pollInbox runs on every start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                if (inboxUnlocked) PttManager.syncDmUnreadFromServer()
                pollInbox()
            }
        }

        // Only the inbox asks for the PIN. The "dm_pin_verified" extra skips the dialog when the
        // caller has already checked it.
        if (listMode == MODE_INBOX) {
            lifecycleScope.launch {
                val verified = intent.getBooleanExtra("dm_pin_verified", false)
                if (verified) openInboxAfterPin() else requireDmPinThenOpen()
            }
        } else {
            // The friends, requests and blocked lists never ask for the PIN and show at once.
            openInboxAfterPin()
        }
    }

    override fun onResume() {
        super.onResume()
        // Before the PIN passes, nothing is loaded and the list stays hidden.
        if (!inboxUnlocked) return
        // This load is not forced, so it is dropped if the first load from openInboxAfterPin is
        // still running.
        load()
        PttManager.syncDmUnreadFromServer()
    }

    private fun requireDmPinThenOpen() {
        // Opens the inbox directly when the PIN feature is off, and otherwise only after the
        // dialog accepts the PIN.
        requireDmPinThen { openInboxAfterPin() }
    }

    /** Tampilkan modal PIN jika fitur aktif; lanjutkan [onVerified] setelah sah. */
    fun requireDmPinThen(onVerified: () -> Unit) {
        lifecycleScope.launch {
            // The PIN setting is read from UserDataStore inside a coroutine, so the dialog, if it
            // is needed, appears after that read finishes.
            if (!store.isDmPinEnabled()) {
                onVerified()
            } else {
                showDmPinDialog(onVerified)
            }
        }
    }

    private fun openInboxAfterPin() {
        // Runs once at most, even if the PIN callback fires again, because inboxUnlocked stays
        // true.
        if (inboxUnlocked) return
        inboxUnlocked = true
        // Makes visible again the content that onCreate hid.
        findViewById<ViewGroup>(android.R.id.content).visibility = View.VISIBLE
        load()
        PttManager.syncDmUnreadFromServer()
    }

    private fun showDmPinDialog(onVerified: () -> Unit) {
        // The dialog cannot be dismissed by back or by an outside touch. The only ways out are a
        // correct PIN, Kembali (which closes the screen) or Lupa PIN (which also ends by closing
        // it).
        val view = layoutInflater.inflate(R.layout.dialog_dm_pin, null)
        val pinPad = DmPinPad(view)
        val err = view.findViewById<TextView>(R.id.pinDialogError)
        view.findViewById<TextView>(R.id.pinDialogTitle).text = "Pesan terkunci"
        view.findViewById<TextView>(R.id.pinDialogSubtitle).text =
            "Masukkan PIN untuk membuka kotak masuk."
        view.findViewById<TextView>(R.id.pinDialogCancel).text = "Kembali"
        view.findViewById<TextView>(R.id.pinDialogSubmit).text = "Buka"
        view.findViewById<TextView>(R.id.pinDialogForgot).visibility = View.VISIBLE

        val dialog = PocAlertDialogBuilder(this)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        // Button listeners are attached in the show listener, so they exist only once the dialog
        // is on screen.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The dialog width is 88% of the screen width, truncated. For example, a 1080 px
            // screen gives (1080 * 0.88).toInt() = 950 px.
            dialog.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.88f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            view.findViewById<View>(R.id.pinDialogCancel).setOnClickListener {
                dialog.dismiss()
                // Cancelling closes the whole inbox, so the list never shows without the PIN.
                finish()
            }
            view.findViewById<View>(R.id.pinDialogForgot).setOnClickListener {
                dialog.dismiss()
                // The original dialog is closed before the confirmation opens. Confirming closes
                // the activity, and there is no way back to the PIN entry.
                DmDialogUi.showConfirm(
                    this,
                    iconRes = R.drawable.ic_lock_outline,
                    title = "Lupa PIN?",
                    message = "Demi keamanan, PIN tidak dapat dipulihkan. " +
                        "Atur ulang melalui Profil → Privasi → Kunci pesan.",
                    confirmText = "Kembali ke beranda",
                ) { finish() }
            }
            val submit = view.findViewById<View>(R.id.pinDialogSubmit)
            submit.setOnClickListener {
                val typedPin = pinPad.pin()
                // A PIN must be 4 to 8 digits and nothing else. "123" and "12a4" fail here without
                // a server call, while "1234" goes on.
                if (!typedPin.matches(Regex("""\d{4,8}"""))) {
                    showPinError(err, "Masukkan PIN 4–8 angka.")
                    return@setOnClickListener
                }
                err.visibility = View.GONE
                // The pad shows a busy state before the async check. checkDmPin gets the dialog,
                // the callback, the pad and the error view to finish the flow.
                pinPad.setLoading(true, "Buka")
                lifecycleScope.launch { checkDmPin(this@DmInboxActivity, typedPin, dialog, onVerified, pinPad, err) }
            }
        }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    fun showPinError(view: TextView, message: String) {
        // Sets the message and also unhides the error view, which the submit handler hides again
        // on the next valid entry.
        view.text = message
        view.visibility = View.VISIBLE
    }

    private fun switchTab(tab: InboxTab) {
        // Switching tabs is allowed only in inbox mode. Selecting the tab that is already active
        // does nothing, so it never reloads.
        if (listMode != MODE_INBOX) return
        if (activeTab == tab) return
        // Selection is cleared first, because selected peer ids belong to the old list.
        endSelection()
        activeTab = tab
        refreshTabs()
        // The load is forced so that a fetch still running for the old tab is followed by one for
        // the new tab.
        load(force = true)
    }

    internal fun refreshTabs() {
        // The active tab gets one text color and the inactive tabs another.
        val active = 0xFFFFFFFF.toInt()
        val inactive = 0xFF91A0AF.toInt()
        tabChats.setTextColor(if (activeTab == InboxTab.CHATS) active else inactive)
        tabRequests.setTextColor(if (activeTab == InboxTab.REQUESTS) active else inactive)
        tabBlocked.setTextColor(if (activeTab == InboxTab.BLOCKED) active else inactive)
        if (listMode == MODE_INBOX) {
            tabChats.text = "Kotak Masuk"
        }
        if (listMode == MODE_FRIENDS) {
            tabChats.text = "Daftar Teman"
        }
        // For example, requestCount 3 gives "Permintaan (3)", and 0 gives just "Permintaan".
        tabRequests.text = if (requestCount > 0) "Permintaan ($requestCount)" else "Permintaan"
        emptyText.text = when (listMode) {
            MODE_FRIENDS -> "Belum ada teman.\nBuka aksi user di channel lalu pilih Teman / Pesan."
            MODE_REQUESTS -> "Tidak ada permintaan pertemanan."
            MODE_BLOCKED -> "Tidak ada pengguna yang diblokir."
            MODE_INBOX -> "Belum ada chat.\nMulai dari Daftar Teman setelah undangan diterima."
            else -> when (activeTab) {
                InboxTab.CHATS -> "Belum ada chat."
                InboxTab.REQUESTS -> "Tidak ada permintaan pertemanan."
                InboxTab.BLOCKED -> "Tidak ada user yang diblokir."
            }
        }
        // The overflow menu shows only on the inbox chats list when selection is off.
        // refreshSelectionUi hides it while items are selected.
        more.visibility = if (listMode == MODE_INBOX && activeTab == InboxTab.CHATS && !selecting) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun configureListMode() {
        // Each mode leaves exactly one tab visible. Blocked mode also renames its tab.
        when (listMode) {
            MODE_FRIENDS -> {
                title.text = "Daftar Teman"
                subtitle.text = "Teman yang dapat Anda hubungi"
                tabChats.visibility = View.VISIBLE
                tabRequests.visibility = View.GONE
                tabBlocked.visibility = View.GONE
            }
            MODE_REQUESTS -> {
                title.text = "Daftar Permintaan"
                subtitle.text = "Tinjau sebelum menerima pertemanan"
                tabChats.visibility = View.GONE
                tabRequests.visibility = View.VISIBLE
                tabBlocked.visibility = View.GONE
            }
            MODE_BLOCKED -> {
                title.text = "Daftar Blokir"
                subtitle.text = "Kelola pengguna yang Anda blokir"
                tabChats.visibility = View.GONE
                tabRequests.visibility = View.GONE
                tabBlocked.visibility = View.VISIBLE
                tabBlocked.text = "Daftar Blokir"
            }
            MODE_INBOX -> {
                title.text = "Kotak Masuk"
                subtitle.text = "Pesan dari teman Anda"
                tabChats.visibility = View.VISIBLE
                tabRequests.visibility = View.GONE
                tabBlocked.visibility = View.GONE
            }
        }
    }

    /** Muat ulang daftar; saat masih memuat, permintaan paksa diantrekan. */
    fun load(force: Boolean = false) {
        // A request that arrives while busy is dropped unless it is forced, in which case it is
        // queued for when the current fetch ends.
        if (loading) {
            if (force) reloadQueued = true
            return
        }
        loading = true
        loadGeneration += 1
        val generation = loadGeneration
        lifecycleScope.launch {
            // In friends mode the friends list is always used, whatever the tab. Otherwise the
            // active tab picks requests, blocks or conversations.
            val result = PttManager.dmApiCall { tok ->
                when {
                    listMode == MODE_FRIENDS -> RakomApi.friendsList(tok)
                    activeTab == InboxTab.REQUESTS -> RakomApi.friendRequests(tok)
                    activeTab == InboxTab.BLOCKED -> dmBlocks(tok)
                    else -> dmConversations(tok)
                }
            }
            // The busy flag is cleared before the generation check, so an outdated result never
            // leaves loading stuck at true.
            loading = false
            if (generation != loadGeneration) return@launch
            when (result) {
                is ApiResult.Success -> {
                    error.visibility = View.GONE
                    // Only the requests reply updates the tab counter, from its "request_count"
                    // field, which counts as 0 when absent.
                    if (activeTab == InboxTab.REQUESTS) {
                        requestCount = result.data.optInt("request_count")
                        refreshTabs()
                    }
                    // setAll replaces the rows wholesale. The empty view is worked out from the
                    // rows that remain after duplicate peers are dropped.
                    adapter.setAll(toConvs(result.data))
                    empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
                is ApiResult.Error -> {
                    // On an error the current rows stay on screen and only the error text appears.
                    error.text = result.message
                    error.visibility = View.VISIBLE
                }
            }
            // The queued forced reload runs after this result has been applied, and it uses
            // whatever tab and mode are current at that point.
            if (reloadQueued) {
                reloadQueued = false
                load(force = true)
            }
        }
    }

    /** Rows from a list reply's `items`; the friends list keeps only accepted friends. */
    private fun toConvs(data: JSONObject): List<Conv> {
        // A reply without an "items" array gives an empty list, and items that are not objects are
        // skipped.
        val items = data.optJSONArray("items") ?: return emptyList()
        // In friends mode a row with a "relationship_status" other than FRIENDS is dropped. A row
        // without the field is kept.
        return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
            .filter { listMode != MODE_FRIENDS || it.optString("relationship_status", "FRIENDS") == "FRIENDS" }
            .map { o ->
                val last = o.optJSONObject("last_message")
                // The message type only matters when the body is blank. "image" shows Gambar,
                // "audio" shows Pesan suara, and any other type leaves the text empty.
                val type = last?.optString("message_type").orEmpty()
                // Each field reads the conversation key first and then the friend or user key. For
                // example, the id comes from "peer_id" or else "id", and a missing name becomes
                // "Pengguna".
                Conv(
                    peerId = o.optInt("peer_id", o.optInt("id")),
                    peerName = o.optString("peer_name").ifBlank { o.optString("name", "Pengguna") },
                    peerCode = o.optString("peer_code").ifBlank { o.optString("code").ifBlank { o.optString("user_code") } }
                        .takeUnless { it == "null" }.orEmpty(),
                    peerAvatar = o.optString("peer_avatar").ifBlank { o.optString("avatar").ifBlank { o.optString("avatar_url") } }
                        .takeUnless { it.isBlank() || it == "null" },
                    lastMessage = last?.optString("body").orEmpty().ifBlank {
                        when (type) { "image" -> "Gambar"; "audio" -> "Pesan suara"; else -> "" }
                    },
                    lastMessageId = last?.optInt("id") ?: 0,
                    lastAt = last?.optString("created_at").orEmpty(),
                    unread = o.optInt("unread_count"),
                    online = o.optBoolean("online"),
                    channel = o.optInt("channel", -1),
                    canMessage = o.optBoolean("can_message", true),
                    isSystem = o.optBoolean("is_system"),
                )
            }
    }

    /**
     * openChatChecked runs in the activity's lifecycle scope, so it is cancelled if the activity
     * is destroyed.
     */
    fun openChat(c: Conv) {
        lifecycleScope.launch { openChatChecked(c) }
    }

    // --- Klik baris tergantung tab ---

    private fun onConversationClick(c: Conv) {
        // The tab checks come first, so request and blocked rows always open their action sheets,
        // even if selection is on.
        when {
            activeTab == InboxTab.REQUESTS -> showRequestActions(c)
            activeTab == InboxTab.BLOCKED -> showBlockedActions(c)
            selecting -> toggleSelection(c.peerId)
            listMode == MODE_FRIENDS -> showFriendActions(c)
            else -> openChat(c)
        }
    }

    private fun showFriendActions(c: Conv) {
        // When canMessage is false, this toast replaces the action sheet, so neither messaging nor
        // unfriending is offered for that row.
        if (!c.canMessage) {
            Toast.makeText(
                this,
                "Batas akun trial: hanya 5 teman terbaru yang dapat dikirimi pesan. Aktifkan ID Khusus untuk membuka semua teman.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        DmDialogUi.showActionSheet(
            activity = this,
            title = c.peerName,
            subtitle = c.peerCode.ifBlank { "Teman Rakom" },
            actions = listOf(
                DmDialogUi.Action(
                    title = "Kirim Pesan",
                    subtitle = "Buka percakapan pribadi",
                    iconRes = R.drawable.ic_message,
                ) { openChat(c) },
                DmDialogUi.Action(
                    title = "Hapus Pertemanan",
                    subtitle = "Hentikan DM dan colek sampai berteman kembali",
                    iconRes = R.drawable.ic_delete_forever,
                    destructive = true,
                ) { confirmUnfriend(c) },
            ),
        )
    }

    /**
     * The unfriend call runs only after the user confirms. ConfirmUnfriendAction gets the row and
     * this activity.
     */
    private fun confirmUnfriend(c: Conv) {
        DmDialogUi.showConfirm(
            activity = this,
            iconRes = R.drawable.ic_delete_forever,
            title = "Hapus pertemanan?",
            message = "Anda dan ${c.peerName} tidak dapat mengirim DM, media, atau colek " +
                "sampai berteman kembali. Riwayat pesan tidak dihapus.",
            confirmText = "Hapus Pertemanan",
            destructive = true,
        ) {
            lifecycleScope.launch(block = ConfirmUnfriendAction(c, this))
        }
    }

    // --- Mode pilih (kotak masuk) ---

    private fun beginSelection(c: Conv) {
        // Selection exists only on the chats tab. On other tabs a long press does the same as a
        // tap.
        if (activeTab != InboxTab.CHATS) {
            onConversationClick(c)
            return
        }
        // The long-pressed row becomes the only selected row.
        selecting = true
        adapter.selected.clear()
        adapter.selected.add(c.peerId)
        adapter.notifyDataSetChanged()
        refreshSelectionUi()
    }

    private fun toggleSelection(peerId: Int) {
        if (peerId in adapter.selected) adapter.selected.remove(peerId) else adapter.selected.add(peerId)
        adapter.notifyDataSetChanged()
        refreshSelectionUi()
    }

    private fun refreshSelectionUi() {
        val count = adapter.selected.size
        // When the last selected row is deselected, selection mode ends and the title and tab
        // state are restored.
        if (count > 0) {
            title.text = "$count dipilih"
            deleteSelected.visibility = View.VISIBLE
            more.visibility = View.GONE
        } else {
            selecting = false
            // The title is set to the inbox title, because selection can only begin in inbox mode.
            title.text = "Kotak Masuk"
            deleteSelected.visibility = View.GONE
            refreshTabs()
        }
    }

    // --- Permintaan pertemanan ---

    private fun showRequestActions(c: Conv) {
        // The dialog helper gets the lifecycle scope along with the three actions.
        DmDialogUi.showFriendRequestActions(
            activity = this,
            peerName = c.peerName,
            peerAvatar = c.peerAvatar,
            scope = lifecycleScope,
            onAccept = { acceptRequest(c) },
            onReject = { rejectRequest(c) },
            onBlock = { blockRequest(c) },
        )
    }

    private fun acceptRequest(c: Conv): Job {
        // The accept logic is AcceptRequestAction, launched in the lifecycle scope. The Job is
        // returned to the caller.
        return lifecycleScope.launch(block = AcceptRequestAction(c, this))
    }

    private fun rejectRequest(c: Conv): Job {
        return lifecycleScope.launch { rejectPeerRequest(c) }
    }

    private fun blockRequest(c: Conv): Job {
        return lifecycleScope.launch {
            // Blocking a request takes two calls in order. The request is rejected first, and if
            // that fails the block is not sent and only the error is shown.
            when (val r = PttManager.dmApiCall(RejectApiCall(c))) {
                is ApiResult.Error -> { toast(r.message); return@launch }
                is ApiResult.Success -> Unit
            }
            when (val r = PttManager.dmApiCall(BlockApiCall(c))) {
                is ApiResult.Success -> {
                    // coerceAtLeast keeps the counter from going negative. For example, 0 stays 0
                    // instead of becoming -1.
                    requestCount = (requestCount - 1).coerceAtLeast(0)
                    refreshTabs()
                    // The load is forced so the blocked person leaves the requests list even if a
                    // fetch is already running.
                    load(force = true)
                }
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    private fun reportRequest(c: Conv): Job {
        return lifecycleScope.launch {
            when (val r = PttManager.dmApiCall { dmReportCall(c, it) }) {
                is ApiResult.Success -> toast("Laporan terkirim")
                is ApiResult.Error -> toast(r.message)
            }
        }
    }

    private fun showBlockedActions(c: Conv) {
        DmDialogUi.showActionSheet(
            activity = this,
            title = c.peerName,
            subtitle = "User ini tidak dapat mengirim pesan kepada Anda.",
            actions = listOf(
                DmDialogUi.Action(
                    title = "Buka blokir",
                    subtitle = "Izinkan user ini mengirim pesan kembali",
                    iconRes = R.drawable.ic_lock_outline,
                ) {
                    // After the user picks the action, unblockPeer runs in the lifecycle scope.
                    lifecycleScope.launch { unblockPeer(c) }
                },
            ),
        )
    }

    private fun showInboxMenu() {
        DmDialogUi.showActionSheet(
            activity = this,
            title = "Kelola kotak masuk",
            subtitle = "Pilih tindakan untuk daftar percakapan Anda.",
            actions = listOf(
                DmDialogUi.Action(
                    title = "Pilih semua",
                    subtitle = "Tandai seluruh percakapan",
                    iconRes = R.drawable.ic_select_all,
                    enabled = adapter.itemCount > 0,
                ) { selectAll() },
                DmDialogUi.Action(
                    title = "Bersihkan semua",
                    subtitle = "Hapus seluruh percakapan dari sisi Anda",
                    iconRes = R.drawable.ic_delete_forever,
                    destructive = true,
                    enabled = adapter.itemCount > 0,
                ) { confirmClearAll() },
            ),
        )
    }

    private fun selectAll() {
        // With no rows this does nothing, so selection never starts empty.
        if (adapter.itemCount == 0) return
        selecting = true
        adapter.selected.clear()
        // Every row currently in the adapter is selected, not only the visible ones.
        adapter.selected.addAll(adapter.allPeerIds())
        adapter.notifyDataSetChanged()
        refreshSelectionUi()
    }

    private fun confirmDeleteSelected() {
        val count = adapter.selected.size
        // No confirmation is shown for an empty selection, which is what keeps deleteSelected from
        // getting an empty id list.
        if (count == 0) return
        // For example, one selected row gives "percakapan ini", and 4 give "4 percakapan".
        val noun = if (count == 1) "percakapan ini" else "$count percakapan"
        DmDialogUi.showConfirm(
            activity = this,
            iconRes = R.drawable.ic_delete_forever,
            title = "Hapus percakapan?",
            message = "Hapus $noun dari sisi Anda? Riwayat pesan di sisi lawan bicara tetap ada.",
            confirmText = "Hapus",
            destructive = true,
        ) { deleteSelected() }
    }

    private fun confirmClearAll() {
        // With no rows, only a toast is shown and the server is never called.
        if (adapter.itemCount == 0) {
            toast("Inbox sudah kosong")
            return
        }
        DmDialogUi.showConfirm(
            activity = this,
            iconRes = R.drawable.ic_delete_forever,
            title = "Bersihkan semua pesan?",
            message = "Semua percakapan akan dihapus dari sisi Anda. Riwayat di sisi lawan bicara tetap ada.",
            confirmText = "Hapus semua",
            destructive = true,
        ) { deleteAllConversationsForMe() }
    }

    private fun deleteSelected() {
        // The ids are copied first, because removeByPeerIds and endSelection both clear
        // adapter.selected.
        val ids = adapter.selected.toList()
        adapter.removeByPeerIds(ids)
        empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        endSelection()
        // The deleted peers' unread counts are removed from the shared snapshot right away, so
        // badges and totals fall before the server answers.
        val next = PttManager.dmUnreadByPeer.value.toMutableMap()
        ids.forEach { next.remove(it) }
        PttManager.applyUnreadSnapshot(next, totalOverride = null)
        lifecycleScope.launch {
            // Deletes are sent one peer at a time, in order. A failure does not stop the later
            // calls.
            val all = ids.map { PttManager.dmApiCall(DeleteSelectedApiCall(it)) }
            // The first error wins and is shown, and then a reload restores the server's view of
            // the list. The fallback to first() needs at least one id.
            when (val r = all.firstOrNull { it is ApiResult.Error } ?: all.first()) {
                is ApiResult.Error -> {
                    toast(r.message)
                    load()
                }
                is ApiResult.Success -> PttManager.syncDmUnreadFromServer()
            }
        }
    }

    private fun endSelection() {
        selecting = false
        adapter.selected.clear()
        adapter.notifyDataSetChanged()
        // With the selection now empty, refreshSelectionUi restores the title and the overflow
        // button.
        refreshSelectionUi()
    }

    private fun deleteAllConversationsForMe() {
        endSelection()
        // The list and the unread snapshot are cleared at once, with the total forced to 0, before
        // the single delete-all call.
        adapter.clearAll()
        empty.visibility = View.VISIBLE
        PttManager.applyUnreadSnapshot(emptyMap(), totalOverride = 0)
        lifecycleScope.launch {
            when (val r = PttManager.dmApiCall(DeleteAllApiCall())) {
                is ApiResult.Error -> {
                    toast(r.message)
                    // If the server refuses, a reload brings back the conversations that were
                    // hidden locally.
                    load()
                }
                is ApiResult.Success -> PttManager.syncDmUnreadFromServer()
            }
        }
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun formatConvTime(iso: String): String {
        // Blank or unparseable times show no time label at all.
        if (iso.isBlank()) return ""
        val parsed = parseIso(iso) ?: return ""
        val msg = java.util.Calendar.getInstance().apply { time = parsed }
        val now = java.util.Calendar.getInstance()
        // Calendar.add handles the year change. On the first day of a year, "yesterday" becomes
        // the last day of the year before, so "Kemarin" still matches.
        val yesterday = java.util.Calendar.getInstance().apply {
            add(java.util.Calendar.DAY_OF_YEAR, -1)
        }
        val sameDay = fun(a: java.util.Calendar, b: java.util.Calendar) =
            a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
                a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)
        // The label depends on the message's age: today shows HH:mm, yesterday shows Kemarin,
        // earlier in the same year shows day and short month in Indonesian, and older messages
        // show dd/MM/yy.
        return when {
            sameDay(msg, now) ->
                java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(parsed)
            sameDay(msg, yesterday) -> "Kemarin"
            msg.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) ->
                java.text.SimpleDateFormat("d MMM", java.util.Locale("id", "ID")).format(parsed)
            else ->
                java.text.SimpleDateFormat("dd/MM/yy", java.util.Locale.getDefault()).format(parsed)
        }
    }

    private fun parseIso(iso: String): java.util.Date? {
        if (iso.isBlank()) return null
        // On API 26 and up, java.time is tried first. Strings without a zone are read as local
        // date-time in UTC.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val instant = runCatching { java.time.Instant.parse(iso) }.getOrElse {
                runCatching {
                    java.time.LocalDateTime.parse(
                        iso.take(19).replace(' ', 'T'),
                        java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME,
                    ).atZone(java.time.ZoneOffset.UTC).toInstant()
                }.getOrElse { return null }
            }
            return runCatching { java.util.Date.from(instant) }.getOrNull()
        }
        // Below API 26 these patterns are tried in order, and the first one that parses wins. A
        // string none of them accepts gives null.
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        )
        for (pattern in patterns) {
            try {
                val fmt = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
                // Like the java.time path above, a time without a zone is read as UTC.
                fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                val result = fmt.parse(iso)
                if (result != null) return result
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * The adapter holds its own copy of the rows and the selected peer ids. The activity changes
     * both directly and then triggers a rebind.
     */
    inner class ConvAdapter(
        val onClick: (Conv) -> Unit,
        val onLongClick: (Conv) -> Unit,
    ) : RecyclerView.Adapter<ConvAdapter.VH>() {

        private val items = mutableListOf<Conv>()
        val selected = mutableSetOf<Int>()

        init {
            // Item ids are peer ids, so each peer must appear only once in the list. setAll and
            // the upsert path both preserve that.
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long = items[position].peerId.toLong()

        fun allPeerIds(): List<Int> = items.map { it.peerId }

        fun setAll(list: List<Conv>) {
            items.clear()
            val seen = hashSetOf<Int>()
            // seen.add returns false for a peer id it has already seen, so only the first row of
            // each peer is kept. For example, ids [5, 7, 5] give [5, 7].
            items.addAll(list.filter { seen.add(it.peerId) })
            notifyDataSetChanged()
        }

        fun mergeRest(list: List<Conv>) {
            val byPeer = items.associateBy { it.peerId }.toMutableMap()
            val merged = list.map { fresh ->
                val local = byPeer[fresh.peerId]
                if (local == null || fresh.lastAt >= local.lastAt) fresh else local
            }.toMutableList()
            byPeer.values.forEach { existing ->
                if (merged.none { it.peerId == existing.peerId } && existing.lastMessage.isNotBlank()) {
                    merged.add(existing)
                }
            }
            items.clear()
            val seen = hashSetOf<Int>()
            items.addAll(merged.filter { seen.add(it.peerId) })
            notifyDataSetChanged()
        }

        fun refreshBadges(map: Map<Int, Int>) {
            items.indices.forEach { index ->
                val c = items[index]
                // A peer that is not in the map gets 0, which clears a badge once its unread
                // messages are read.
                val count = map[c.peerId] ?: 0
                if (count != c.unread) {
                    items[index] = c.copy(unread = count)
                }
            }
            notifyDataSetChanged()
        }

        fun removeByPeerIds(peerIds: List<Int>) {
            items.removeAll { it.peerId in peerIds }
            // Deleted rows also leave the selection, so the selected count never includes rows
            // that no longer exist.
            selected.removeAll(peerIds)
            notifyDataSetChanged()
        }

        fun clearAll() {
            items.clear()
            selected.clear()
            notifyDataSetChanged()
        }

        fun upsertIncoming(peerId: Int, peerName: String, peerAvatar: String?, body: String, createdAt: String) {
            val index = items.indexOfFirst { it.peerId == peerId }
            // The badge uses the shared unread map as it stands right now, not a count carried by
            // the message.
            val unread = PttManager.dmUnreadByPeer.value[peerId] ?: 0
            if (index >= 0) {
                // An existing row moves to the top with the new text and time. A blank name or a
                // null avatar keeps the old value.
                val old = items.removeAt(index)
                items.add(
                    0,
                    old.copy(
                        lastMessage = body,
                        lastAt = createdAt,
                        unread = unread,
                        peerName = peerName.ifBlank { old.peerName },
                        peerAvatar = peerAvatar ?: old.peerAvatar,
                    ),
                )
            } else {
                // An unknown sender gets a new top row with an empty code, message id 0, offline
                // status and channel -1. A blank name becomes "User #" followed by the id.
                items.add(
                    0,
                    Conv(peerId, peerName.ifBlank { "User #$peerId" }, "", peerAvatar, body, 0, createdAt, unread, false, -1),
                )
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = layoutInflater.inflate(R.layout.item_dm_conversation, parent, false)
            return VH(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val c = items[position]
            h.name.text = c.peerName
            h.last.text = when (listMode) {
                MODE_FRIENDS -> buildString {
                    append(c.peerCode.ifBlank { "Teman Rakom" })
                    append(if (c.online) " · Online" else " · Offline")
                    // Channels are zero-padded to three digits. For example, 7 shows as "Ch 007"
                    // and 123 as "Ch 123".
                    if (c.online && c.channel > 0) append(" · Ch ${c.channel.toString().padStart(3, '0')}")
                }
                MODE_REQUESTS -> c.peerCode.takeIf { it.isNotBlank() }?.let { "$it · Ingin berteman" }
                    ?: "Ingin berteman"
                MODE_BLOCKED -> c.peerCode.takeIf { it.isNotBlank() }?.let { "$it · Diblokir" }
                    ?: "Pengguna diblokir"
                else -> c.lastMessage.ifBlank { "Belum ada isi pesan" }
            }
            h.meta.text = when (listMode) {
                // In friends mode, the trial limit text takes priority over online status.
                MODE_FRIENDS -> if (!c.canMessage) {
                    "Tidak aktif · batas 5 teman terbaru"
                } else if (c.online) {
                    if (c.channel > 0) {
                        "● Online · Channel ${c.channel.toString().padStart(3, '0')} · Ketuk untuk chat"
                    } else {
                        "● Online · Ketuk untuk chat"
                    }
                } else {
                    "Offline · Ketuk untuk membuka chat"
                }
                MODE_REQUESTS -> "Tinjau · Terima, tolak, atau blokir"
                MODE_BLOCKED -> "Pesan dan colek dari pengguna ini dibatasi"
                else -> if (c.online) {
                    if (c.channel > 0) {
                        "● Online · Channel ${c.channel.toString().padStart(3, '0')}"
                    } else {
                        "● Online sekarang"
                    }
                } else {
                    c.peerCode.ifBlank { "Percakapan pribadi" }
                }
            }
            // Online rows get one meta color, and other rows another. Request and blocked rows
            // always use the second color.
            h.meta.setTextColor(
                if (c.online && listMode != MODE_REQUESTS && listMode != MODE_BLOCKED) {
                    0xFF58D68D.toInt()
                } else {
                    0xFF6FB8E8.toInt()
                },
            )
            h.time.text = formatConvTime(c.lastAt)
            // System rows always show the launcher icon. A null avatar is passed on as an empty
            // string.
            if (c.isSystem) {
                h.avatar.setImageResource(R.mipmap.ic_launcher)
            } else {
                AvatarLoader.load(h.avatar, c.peerAvatar ?: "", lifecycleScope, circular = false)
            }
            h.online.visibility = if (c.online) View.VISIBLE else View.GONE
            if (c.unread > 0) {
                h.badge.visibility = View.VISIBLE
                // The badge is capped at 99. For example, 150 unread shows as "99+".
                h.badge.text = if (c.unread > 99) "99+" else c.unread.toString()
            } else {
                h.badge.visibility = View.GONE
            }
            // Selection highlighting applies only while selecting is true, even if
            // adapter.selected still holds ids.
            val isSel = selecting && c.peerId in selected
            // In friends mode, rows that cannot be messaged are dimmed most. Otherwise selected
            // rows are dimmed.
            h.itemView.alpha = if (!c.canMessage && listMode == MODE_FRIENDS) 0.42f
            else if (isSel) 0.45f else 1f
            h.itemView.setBackgroundColor(
                if (isSel) 0xFF444444.toInt() else 0xFF000000.toInt()
            )
            // The listeners are rebound on every bind, so they always carry the Conv currently at
            // this position.
            h.itemView.setOnClickListener { onClick(c) }
            h.itemView.setOnLongClickListener {
                onLongClick(c)
                true
            }
            // Each row is prepared for D-pad navigation and gets its background refreshed after
            // the selection color above is set.
            PocDpadUi.prepare(h.itemView)
            PocDpadUi.refreshBackground(h.itemView)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: ImageView = v.findViewById(R.id.dmConvAvatar)
            val name: TextView = v.findViewById(R.id.dmConvName)
            val last: TextView = v.findViewById(R.id.dmConvLast)
            val time: TextView = v.findViewById(R.id.dmConvTime)
            val badge: TextView = v.findViewById(R.id.dmConvBadge)
            val meta: TextView = v.findViewById(R.id.dmConvMeta)
            val online: View = v.findViewById(R.id.dmConvOnline)
        }
    }

    companion object {
        /**
         * Intent extra key for the launch mode. Its value should be one of the four MODE
         * constants, and any other value opens the inbox.
         */
        const val EXTRA_MODE = "friend_list_mode"
        const val MODE_INBOX = "inbox"
        const val MODE_FRIENDS = "friends"
        const val MODE_REQUESTS = "requests"
        const val MODE_BLOCKED = "blocked"
    }
}
