package id.landefen.free

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.ModerationCapability
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.UserDataStore
import kotlinx.coroutines.launch

/**
 * The launcher screen: the radio home.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var authViewModel: AuthViewModel
    internal lateinit var pttViewModel: PttViewModel

    // ---- sign-in and account entry: state ----
    internal var loginDialog: AlertDialog? = null
    internal var loginButton: TextView? = null
    internal var verifyEmailDialog: AlertDialog? = null
    internal var startupAutoStartHandled = false
    /** The email the next login dialog is filled with. */
    internal var pendingEmail: String? = null

    // ---- radio home: state ----
    /** The user wants the radio on. */
    internal var powerIntent = false
    internal var pendingRadioStart = false
    internal var connected = false
    internal var channel = 1
    /** The users panel is open. */
    internal var showUsers = false
    internal var members: List<ChannelMember> = emptyList()
    internal var hwPttEnabledValue = false
    internal var lastUserListSig: List<*> = emptyList<Any>()
    internal var frontLastPttChannel = 0
    /** User ids of the channel's last speakers; [updateFrontLastPtt] shows their names. */
    internal var frontLastPttNames: List<Int> = emptyList()
    internal var activeToast: Toast? = null
    internal lateinit var userCount: TextView
    internal lateinit var btnPtt: View

    // ---- people around the radio: state ----
    internal lateinit var pocFriendRequests: View

    // ---- settings, privacy, DM PIN and location: state ----

    // ---- profile, announcements, banners, pages and updates: state ----

    // ---- channel administration: state ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        setContentView(R.layout.activity_main)
        PocScreen.attach(this)
        authViewModel = ViewModelProvider(this)[AuthViewModel::class.java]
        pttViewModel = ViewModelProvider(this)[PttViewModel::class.java]
        // radio home: views and scope
        // sign-in: scope
        // people around the radio: buttons
        bindPeopleAroundRadio()
        // settings: buttons
        // profile and updates: buttons
        // channel administration: buttons
    }

    // ---- sign-in and account entry ----
    internal fun showLoginDialog() {}

    internal fun dismissGoogleProgress() {}

    internal fun showVerifyDialog() {}

    internal fun showAppealDialog(email: String, message: String, appealStatus: String) {}

    internal fun showForcedLocationDialog(name: String) {}

    // ---- radio home ----
    internal fun setToggleChecked(checked: Boolean) {}

    internal fun applyRadioState(on: Boolean) {}

    internal fun powerOff() {}

    internal fun autoStartRadioIfEnabled() {}

    internal fun updatePttButton(transmitting: Boolean) {}

    internal fun updateTxStatus() {}

    internal fun updateMuteIcon(muted: Boolean) {}

    internal fun updateBarge() {}

    internal fun updateDeviceRoleBadge() {}

    internal fun updateHeaderSpeaker() {}

    internal fun updateSpeakingIndicators() {}

    internal fun populateUserListDebounced() {}

    internal fun updateFrontLastPtt() {}

    // ---- people around the radio ----
    /** Shows the messages entry when direct messages are on and not hidden, dimmed offline, with the unread count. */
    internal fun applyMessageButtonState(connected: Boolean, unread: Int = pttViewModel.dmUnreadTotal.value) {
        val shown = authViewModel.dmEnabled.value && !authViewModel.hideMessageButton.value
        val count = if (unread > 99) "99+" else unread.toString()
        findViewById<TextView>(R.id.pocInbox).apply {
            visibility = if (shown) View.VISIBLE else View.GONE
            text = if (unread > 0) "Pesan ($count)" else "Pesan"
            alpha = if (connected) 1f else 0.5f
        }
        findViewById<View>(R.id.btnMessages).apply {
            if (!shown) visibility = View.GONE
            alpha = if (connected) 1f else 0.5f
        }
        findViewById<TextView>(R.id.msgBadge).apply {
            visibility = if (shown && unread > 0) View.VISIBLE else View.GONE
            text = count
        }
    }

    internal fun updatePokeBadge(pokes: List<PokeEntry>) {
        val total = pokes.sumOf { it.count }
        findViewById<View>(R.id.pokeGroup).visibility = if (total > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.pokeBadge).apply {
            visibility = if (total > 0) View.VISIBLE else View.GONE
            text = if (total > 99) "99+" else total.toString()
        }
    }

    internal fun bindPeopleAroundRadio() {
        pocFriendRequests = findViewById(R.id.pocFriendRequests)
        pocFriendRequests.setOnClickListener { openDmInbox(DmInboxActivity.MODE_REQUESTS) }
        findViewById<View>(R.id.pocInbox).setOnClickListener { openDmInbox(DmInboxActivity.MODE_INBOX) }
        findViewById<View>(R.id.btnMessages).setOnClickListener { openDmInbox(DmInboxActivity.MODE_INBOX) }
        findViewById<View>(R.id.pokeGroup).setOnClickListener { showPokesDialog() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { observePokes() }
                launch { observeDmUnreadTotal() }
                pttViewModel.friendRequestCount.collect(PocFriendRequestsCollector(this@MainActivity))
            }
        }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshFriendRequestCount() } }
    }

    /** Opens the DM inbox in [mode] (inbox, friends, requests or blocked) through the DM PIN gate. */
    internal fun openDmInbox(mode: String) {
        lifecycleScope.launch {
            dmInboxPinGate(mode, UserDataStore(applicationContext)) {
                startActivity(
                    Intent(this@MainActivity, DmInboxActivity::class.java)
                        .putExtra(DmInboxActivity.EXTRA_MODE, mode)
                        .putExtra("self_verified", authViewModel.isVerified.value)
                )
            }
        }
    }

    /** Who poked this user, newest first; closing the list clears them. */
    internal fun showPokesDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_list, null)
        val dialog = PocAlertDialogBuilder(this).setView(v).create()
        v.findViewById<TextView>(R.id.listTitle).text = "Colekan"
        val container = v.findViewById<LinearLayout>(R.id.listContainer)
        for (poke in pttViewModel.pokes.value) {
            val row = layoutInflater.inflate(R.layout.row_poke, container, false)
            row.findViewById<TextView>(R.id.pokeName).text = poke.fromName
            row.findViewById<TextView>(R.id.pokeCount).text =
                "${poke.count}× · ${DateUtils.getRelativeTimeSpanString(poke.lastAtMs)}"
            pttViewModel.members.value.firstOrNull { it.id == poke.fromId }?.let { member ->
                row.setOnClickListener {
                    dialog.dismiss()
                    showSpeakerActionSheet(member)
                }
            }
            container.addView(row)
        }
        v.findViewById<View>(R.id.listClose).setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { pttViewModel.clearPokes() }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    /**
     * The sheet of a channel member (a users-panel row): identity and live device status, then the
     * actions the viewer has on them.
     */
    internal fun showSpeakerActionSheet(member: ChannelMember) {
        val v = layoutInflater.inflate(R.layout.dialog_speaker_action, null)
        val dialog = PocAlertDialogBuilder(this).setView(v).create()
        v.findViewById<View>(R.id.saClose).setOnClickListener { dialog.dismiss() }
        val actions = v.findViewById<LinearLayout>(R.id.saActionContainer)
        val cap = pttViewModel.capability.value
        fun act(icon: String, label: String, run: () -> Unit) = addActionIcon(actions, this, icon, label) {
            run()
            dialog.dismiss()
        }
        val jobs = mutableListOf<suspend () -> Unit>()
        if (member.id == pttViewModel.selfUserId.value) {
            val friends = act("👥", "Daftar Teman") { openDmInbox(DmInboxActivity.MODE_FRIENDS) }
            val requests = act("📨", "Daftar Permintaan") { openDmInbox(DmInboxActivity.MODE_REQUESTS) }
            if (cap.canTakeoverModerator) act("🛡", "Ambil Alih Moderator") { pttViewModel.takeoverModerator() }
            jobs += { friendsCountUpdate(dialog, friends) }
            jobs += { requestsCountUpdate(dialog, requests) }
        } else {
            val friend = act("👤", "Tambahkan sebagai Teman") { lifecycleScope.launch { openFriendshipOrChat(member) } }
            val poke = act("👆", "Colek") { pttViewModel.pokeUser(member.id) }.apply { visibility = View.GONE }
            if (cap.canAssignOp && member.isOperator) {
                act("⭐", "Cabut Operator") { pttViewModel.revokeOperator(member.id) }
            } else if (cap.canAssignOp && cap.opCount < cap.maxOp) {
                act("⭐", "Jadikan Operator") { pttViewModel.assignOperator(member.id) }
            }
            if (cap.canSetModerator && !member.isModerator) act("🛡", "Jadikan Moderator") { pttViewModel.setModerator(member.id) }
            if (cap.canSilent) {
                act("🔇", if (member.isSilenced) "Izinkan Bicara" else "Bisukan") {
                    pttViewModel.setSilent(member.id, !member.isSilenced)
                }
            }
            if (cap.canFreezeReaction) {
                act("❄", "Bekukan Reaksi 10 Menit") { pttViewModel.freezeReaction(member.id, 10) }
                act("☀", "Cairkan Reaksi") { pttViewModel.unfreezeReaction(member.id) }
            }
            if (cap.canHangup) act("📴", "Putuskan") { pttViewModel.hangupUser(member.id) }
            if (cap.canBlock) {
                act("⛔", "Blokir") {
                    DmDialogUi.showConfirm(this, R.drawable.ic_block_red, "Blokir ${member.name}?",
                        "${member.name} akan dikeluarkan dan tidak dapat masuk lagi.", "Blokir", destructive = true) {
                        pttViewModel.blockUser(member.id)
                    }
                }
            }
            val header = TextView(this).apply {
                text = "Keanggotaan Channel"
                visibility = View.GONE
            }
            actions.addView(header)
            val warga = member.channelRole == "user"
            val number = pttViewModel.channel.value
            val capacity = act("➕", if (warga) "Jadikan Warga" else "Jadikan Staff") {
                if (warga) {
                    authViewModel.addChannelMember(number, member.id, "warga_channel", "Warga")
                } else {
                    authViewModel.addChannelMember(number, member.id, "staff_channel", "Staff")
                }
            }.apply { visibility = View.GONE }
            act("🚩", "Laporkan") { showReportDialog(member) }
            jobs += { friendActionUpdate(member, dialog, friend, this, poke) }
            jobs += { speakerCapacityCheck(dialog, member, capacity, header, !warga, number) }
        }
        showMemberSheet(dialog, v, member, cap, jobs, R.id.saName, R.id.saCode, R.id.saLocation, R.id.saAvatar,
            R.id.saLatency, R.id.saNetworkIcon, R.id.saBatteryIcon, R.id.saVersion, R.id.saRoute)
    }

    /** The sheet of the member talking now (the header speaker): reactions, a poke for friends, and the full sheet. */
    internal fun showSpeakerSheet(member: ChannelMember) {
        val v = layoutInflater.inflate(R.layout.dialog_speaker_sheet, null)
        val dialog = PocAlertDialogBuilder(this).setView(v).create()
        val actions = v.findViewById<LinearLayout>(R.id.sheetActions)
        val self = member.id == pttViewModel.selfUserId.value
        if (!self && pttViewModel.channelReactionsEnabled.value) {
            v.findViewById<View>(R.id.sheetReactionSection).visibility = View.VISIBLE
            for ((icon, kind) in listOf("👍" to "jempol", "❤️" to "hati", "😂" to "tawa", "👏" to "tepuk")) {
                addActionIcon(v.findViewById(R.id.sheetReactions), this, icon, "") {
                    pttViewModel.sendReaction(kind, member.id, member.name)
                    dialog.dismiss()
                }
            }
        }
        addActionIcon(actions, this, "☰", "Aksi Lainnya") {
            dialog.dismiss()
            showSpeakerActionSheet(member)
        }
        val poke = if (self) emptyList() else listOf<suspend () -> Unit>({ speakerPokeJob(member, dialog, this, actions) })
        showMemberSheet(dialog, v, member, pttViewModel.capability.value, poke, R.id.sheetName, R.id.sheetCode,
            R.id.sheetLocation, R.id.sheetAvatar, R.id.sheetLatency, R.id.sheetNetworkIcon, R.id.sheetBatteryIcon,
            R.id.sheetVersion, R.id.sheetRoute)
    }

    /**
     * Shows a member sheet: its identity, then its live status and [jobs] while it is open; a change of
     * capability closes it (speakerSheetLifecycleBlock).
     */
    internal fun showMemberSheet(dialog: AlertDialog, v: View, member: ChannelMember, cap: ModerationCapability,
                                 jobs: List<suspend () -> Unit>, vararg ids: Int) {
        v.findViewById<TextView>(ids[0]).text = member.name
        v.findViewById<TextView>(ids[1]).text = member.code
        v.findViewById<TextView>(ids[2]).text = member.location
        AvatarLoader.load(v.findViewById(ids[3]), member.avatarPath, lifecycleScope, circular = true)
        dialog.show()
        PocDialogUi.apply(dialog)
        val job = lifecycleScope.launch {
            launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    speakerSheetLifecycleBlock({ null }, this@MainActivity, v.findViewById(ids[4]), v.findViewById(ids[5]),
                        v.findViewById(ids[6]), v.findViewById(ids[7]), v.findViewById(ids[8]), member.id, dialog, cap)
                }
            }
            jobs.forEach { launch { it() } }
        }
        dialog.setOnDismissListener { job.cancel() }
    }

    /** Network, battery and app version of [member]; an absent member hides the icons. */
    internal fun applyMemberDeviceStatus(member: ChannelMember?, networkIcon: ImageView, batteryIcon: ImageView, versionView: TextView) {
        val network = member?.networkType.orEmpty()
        networkIcon.visibility = if (network.isEmpty()) View.GONE else View.VISIBLE
        if (network.isNotEmpty()) {
            networkIcon.setImageResource(if (network == "wifi") R.drawable.ic_wifi_indicator else R.drawable.ic_signal_bars)
        }
        val battery = member?.batteryPercent ?: -1
        batteryIcon.visibility = if (battery < 0) View.GONE else View.VISIBLE
        batteryIcon.contentDescription = "Baterai $battery%"
        batteryIcon.setImageResource(
            when {
                member?.batteryCharging == true -> R.drawable.ic_battery_charging
                battery <= 20 -> R.drawable.ic_battery_amber
                else -> R.drawable.ic_battery_status
            }
        )
        versionView.text = "Versi: ${member?.appVersion?.ifBlank { null } ?: "—"}"
    }

    /** The route a member's radio link takes: "ws" for the WebSocket, else a direct server's name. */
    internal fun formatRoute(route: String): String = when (route) {
        "" -> "Rute: —"
        "ws" -> "Rute: WebSocket"
        else -> "Rute: langsung ($route)"
    }

    internal fun friendshipActionLabel(status: String): String = when (status) {
        "FRIENDS" -> "Kirim Pesan"
        "OUTGOING_PENDING" -> "Batalkan Permintaan"
        "INCOMING_PENDING" -> "Terima Pertemanan"
        "BLOCKED_BY_ME" -> "Anda memblokir pengguna ini"
        "BLOCKED_BY_PEER" -> "Pesan tidak tersedia"
        else -> "Tambahkan sebagai Teman"
    }

    internal fun showReportDialog(member: ChannelMember) {
        val v = layoutInflater.inflate(R.layout.dialog_lapor, null)
        val dialog = PocAlertDialogBuilder(this).setView(v).create()
        v.findViewById<TextView>(R.id.reportTarget).text = "Laporkan ${member.name}"
        val reasons = listOf("Spam", "Pelecehan", "Konten tidak pantas", "Penipuan", "Lainnya")
        val reason = v.findViewById<Spinner>(R.id.reportReason)
        reason.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, reasons)
        v.findViewById<View>(R.id.reportCancel).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.reportSubmit).setOnClickListener {
            val detail = v.findViewById<EditText>(R.id.reportDetail).text.toString().trim()
            pttViewModel.reportUser(member.id, reasons[reason.selectedItemPosition], detail)
            dialog.dismiss()
        }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    // ---- settings, privacy, DM PIN and location ----
    internal fun askForCurrentDmPin(
        store: UserDataStore,
        title: String = "PIN Pesan",
        subtitle: String = "Masukkan PIN saat ini.",
        submit: String = "Lanjut",
        forceEntry: Boolean = false,
        after: () -> Unit,
    ) {}

    // ---- profile, announcements, banners, pages and updates ----
    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {}

    internal fun showUpdateRequiredDialog(message: String) {}

    internal fun maybeShowNextPublicAnnouncement() {}

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----

        // ---- radio home: channel info and list ----

        // ---- people around the radio ----
        /** Adds a row "[icon] [label]" that runs [onClick] to [container] and returns it. */
        internal fun addActionIcon(container: LinearLayout, activity: MainActivity, icon: String, label: String, onClick: () -> Unit): TextView =
            TextView(activity).apply {
                text = if (label.isEmpty()) icon else "$icon  $label"
                setTextColor(Color.WHITE)
                textSize = 16f
                gravity = Gravity.CENTER_VERTICAL
                minHeight = (44 * activity.resources.displayMetrics.density).toInt()
                setPadding(minHeight / 4, 0, minHeight / 4, 0)
                isFocusable = true
                setOnClickListener { onClick() }
                container.addView(this)
            }

        // ---- settings ----

        // ---- channel administration ----
    }
}
