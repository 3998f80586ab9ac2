package id.landefen.free

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelInfo
import id.landefen.free.data.ChannelKeyRequest
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PrivateConversationInvite
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.UserDataStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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
    internal var lastUserListSig: List<Any?> = emptyList()
    internal var frontLastPttChannel = 0
    /** User ids of the channel's last speakers; [updateFrontLastPtt] shows their names. */
    internal var frontLastPttNames: List<Int> = emptyList()
    internal var activeToast: Toast? = null
    internal lateinit var userCount: TextView
    internal lateinit var btnPtt: View
    internal lateinit var onlineToggle: SwitchCompat
    internal lateinit var radioStatus: TextView
    internal lateinit var channelNumber: TextView
    internal lateinit var channelLabel: TextView
    internal lateinit var channelDesc: TextView
    internal lateinit var deviceId: TextView
    internal lateinit var headerName: TextView
    internal lateinit var pingText: TextView
    internal lateinit var vuMeter: PocLevelMeter
    internal lateinit var signalBars: SignalBarsView
    internal lateinit var userPanel: View
    internal lateinit var userListContainer: LinearLayout
    internal var pttToggleMode = false
    internal var userListJob: Job? = null
    internal var keyDialog: AlertDialog? = null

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
        initRadioHome() // radio home: views and scope
        // sign-in: scope
        // people around the radio: buttons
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
    internal fun initRadioHome() {
        userCount = findViewById(R.id.userCount)
        btnPtt = findViewById(R.id.btnPTT)
        onlineToggle = findViewById(R.id.onlineToggle)
        radioStatus = findViewById(R.id.footerText)
        channelNumber = findViewById(R.id.channelNumber)
        channelLabel = findViewById(R.id.channelLabel)
        channelDesc = findViewById(R.id.channelDesc)
        deviceId = findViewById(R.id.deviceId)
        headerName = findViewById(R.id.userName)
        pingText = findViewById(R.id.pingText)
        vuMeter = findViewById(R.id.vuMeter)
        signalBars = findViewById(R.id.signalIcon)
        userPanel = findViewById(R.id.userPanel)
        userListContainer = findViewById(R.id.userListContainer)
        setToggleChecked(false)
        btnPtt.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (pttToggleMode) pttViewModel.toggleInstantTalk() else pttViewModel.pressTalk()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!pttToggleMode) pttViewModel.releaseTalk()
            }
            true
        }
        findViewById<View>(R.id.btnChannelUp).setOnClickListener { pttViewModel.navigateChannel(1) }
        findViewById<View>(R.id.btnChannelDown).setOnClickListener { pttViewModel.navigateChannel(-1) }
        listOf(R.id.btnChannelUp, R.id.btnChannelDown).forEach {
            findViewById<View>(it).setOnLongClickListener { pttViewModel.toggleScan(); true }
        }
        findViewById<View>(R.id.pocChannelGroup).setOnClickListener { showChannelSwitchDialog("") }
        channelLabel.setOnClickListener { showChannelInfoDialog() }
        findViewById<View>(R.id.btnChannelList).setOnClickListener { showChannelList() }
        findViewById<View>(R.id.pocUsers).setOnClickListener { setUsersShown(true) }
        findViewById<View>(R.id.subBack).setOnClickListener { setUsersShown(false) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = if (showUsers) setUsersShown(false) else showBackDialog()
        })
        lifecycleScope.launch { UserDataStore(this@MainActivity).pttToggleMode.collect { pttToggleMode = it } }
        PocLauncherUi.prepare(window.decorView)
        observePttScope(this, lifecycleScope)
    }

    internal fun setToggleChecked(checked: Boolean) {
        onlineToggle.setOnCheckedChangeListener(null)
        onlineToggle.isChecked = checked
        onlineToggle.setOnCheckedChangeListener { _, on ->
            if (on) {
                powerIntent = true
                startRadio()
            } else {
                setToggleChecked(true)
                showDisconnectDialog()
            }
        }
    }

    internal fun applyRadioState(on: Boolean) {
        listOf(btnPtt, findViewById(R.id.btnChannelUp), findViewById<View>(R.id.btnChannelDown)).forEach { it.isEnabled = on }
        if (!on) {
            userCount.text = "0"
            vuMeter.progress = 0
            applyLatency(0)
        } else {
            userCount.text = members.size.toString()
        }
        updatePttButton(pttViewModel.transmitActive.value)
        updateTxStatus()
    }

    internal fun powerOff() {
        powerIntent = false
        pendingRadioStart = false
        pttViewModel.stop()
        setToggleChecked(false)
        applyRadioState(false)
    }

    internal fun autoStartRadioIfEnabled() {
        lifecycleScope.launch {
            val store = UserDataStore(this@MainActivity)
            if (!store.autoStartRadio.first() || !store.isLoggedIn() || missingRadioPermissions().isNotEmpty()) return@launch
            powerIntent = true
            setToggleChecked(true)
            startRadio()
        }
    }

    /** Microphone, location and notifications; only the microphone is needed to switch on. */
    internal fun missingRadioPermissions(): List<String> =
        listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** Asks for the missing permissions first ([pendingRadioStart]); then starts the radio on the current channel. */
    internal fun startRadio() {
        val missing = missingRadioPermissions()
        if (missing.isNotEmpty() && !pendingRadioStart) {
            pendingRadioStart = true
            requestPermissions(missing.toTypedArray(), REQUEST_RADIO_PERMISSIONS)
            return
        }
        pendingRadioStart = false
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            powerIntent = false
            setToggleChecked(false)
            Toast.makeText(this, "Izin mikrofon diperlukan untuk menyalakan radio.", Toast.LENGTH_LONG).show()
            return
        }
        pttViewModel.start(pttViewModel.channel.value)
        applyRadioState(connected)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RADIO_PERMISSIONS && pendingRadioStart) startRadio()
    }

    internal fun showBackDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_poc_back, null)
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.pocHide).setOnClickListener { dialog.dismiss(); moveTaskToBack(true) }
        view.findViewById<View>(R.id.pocShutdown).setOnClickListener {
            dialog.dismiss()
            powerIntent = false
            lifecycleScope.launch { stopPocRadioAndAwait(); finish() }
        }
        view.findViewById<View>(R.id.pocReconnect).setOnClickListener {
            dialog.dismiss()
            pttViewModel.stop()
            powerIntent = true
            setToggleChecked(true)
            startRadio()
        }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    internal fun showDisconnectDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_disconnect, null)
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.btnDisconnectConfirm).setOnClickListener { dialog.dismiss(); powerOff() }
        view.findViewById<View>(R.id.btnDisconnectCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (hwPttEnabledValue && PttHardwareBridge.handleKeyEvent(event)) return true
        val digit = event.keyCode - KeyEvent.KEYCODE_0
        if (digit in 0..9 && event.action == KeyEvent.ACTION_DOWN && currentFocus !is EditText && !PocPage.isVisible(this)) {
            showChannelSwitchDialog(digit.toString())
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Number entry: [typed] digits so far; OK switches to the channel. */
    internal fun showChannelSwitchDialog(typed: String) {
        val view = layoutInflater.inflate(R.layout.dialog_channel_switch_confirm, null)
        val number = view.findViewById<EditText>(R.id.cscNumber)
        number.setText(typed)
        number.setSelection(typed.length)
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.cscOk).setOnClickListener {
            val ch = number.text.toString().toIntOrNull()
            if (ch != null && ch > 0) {
                dialog.dismiss()
                if (ch != channel) pttViewModel.switchChannel(ch)
            }
        }
        view.findViewById<View>(R.id.cscCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    internal fun updatePttButton(transmitting: Boolean) {
        val silenced = pttViewModel.selfSilenced.value
        btnPtt.setBackgroundColor(
            when {
                silenced || !connected -> Color.rgb(0x61, 0x61, 0x61)
                transmitting -> Color.rgb(0xC6, 0x28, 0x28)
                else -> Color.rgb(0x2E, 0x7D, 0x32)
            }
        )
        (btnPtt as TextView).text = if (silenced) "PTT DIBISUKAN" else "PTT"
    }

    /** The status line: transmit, busy, receive, scan, barge, else the connection state. */
    internal fun updateTxStatus() {
        val speaker = pttViewModel.activeSpeaker.value
        val state = pttViewModel.connState.value
        val bargers = pttViewModel.bargers.value
        val limited = pttViewModel.unverifiedTalkLimit.value && !authViewModel.isVerified.value
        radioStatus.text = when {
            pttViewModel.transmitActive.value -> "TRANSMIT" + if (limited) " (BELUM VERIFIKASI)" else ""
            pttViewModel.channelBusy.value -> "BUSY"
            speaker != 0 && speaker != pttViewModel.selfUserId.value -> "RECEIVE"
            pttViewModel.scanning.value -> "SCAN"
            bargers.isNotEmpty() -> "BARGE " + bargers.joinToString { pttViewModel.bargerNames.value[it] ?: "#$it" }
            state == PttConnectionState.CONNECTED && pttViewModel.channelGrace.value -> "CONNECTED (GRACE)"
            else -> state.name
        }
        radioStatus.setTextColor(
            when (state) {
                PttConnectionState.CONNECTED -> Color.rgb(0x34, 0xD3, 0x99)
                PttConnectionState.CONNECTING, PttConnectionState.AUTHORIZING -> Color.rgb(0xFB, 0xBF, 0x24)
                else -> Color.rgb(0xF8, 0x71, 0x71)
            }
        )
    }

    internal fun updateMuteIcon(muted: Boolean) {
        findViewById<View>(R.id.volumeIcon).apply {
            alpha = if (muted) 0.3f else 1f
            contentDescription = if (muted) "Suara mati" else "Suara"
        }
    }

    internal fun updateBarge() {
        channelLabel.text = pttViewModel.channelTitle.value + if (pttViewModel.channelBargeProtected.value) " [P]" else ""
        updateTxStatus()
    }

    internal fun updateDeviceRoleBadge() {
        val self = pttViewModel.selfUserId.value
        val me = members.firstOrNull { it.id == self }
        val role = when {
            me == null -> ""
            me.isModerator || pttViewModel.moderatorId.value == self -> "MODERATOR"
            me.isOperator -> "OPERATOR"
            me.channelRole != "user" -> me.channelRole.uppercase()
            me.accountRole != "user" -> me.accountRole.uppercase()
            else -> ""
        }
        findViewById<TextView>(R.id.deviceRoleBadge).apply {
            text = role
            visibility = if (role.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** The header shows the remote speaker while one talks, else this user. */
    internal fun updateHeaderSpeaker() {
        val id = pttViewModel.activeSpeaker.value
        val speaker = members.firstOrNull { it.id == id }?.takeIf { id != 0 && id != pttViewModel.selfUserId.value }
        val profile = authViewModel.userProfile.value
        headerName.text = speaker?.name ?: profile?.name ?: authViewModel.loggedInUser.value ?: "POC"
        deviceId.text = speaker?.code ?: pttViewModel.userCode.value.ifBlank { "--" }
        AvatarLoader.load(findViewById(R.id.avatarImage), speaker?.avatarPath ?: profile?.avatarPath.orEmpty(), lifecycleScope)
        findViewById<View>(R.id.speakerPanel).setBackgroundColor(if (speaker != null) Color.rgb(0x1B, 0x3A, 0x1B) else Color.TRANSPARENT)
        updateTxStatus()
    }

    internal fun updateSpeakingIndicators() {
        val speaker = pttViewModel.activeSpeaker.value
        for (i in 0 until userListContainer.childCount) {
            val row = userListContainer.getChildAt(i)
            val talking = row.tag == speaker && speaker != 0
            row.findViewById<View>(R.id.micIndicator)?.visibility = if (talking) View.VISIBLE else View.GONE
            row.setBackgroundColor(if (talking) Color.rgb(0x1B, 0x5E, 0x20) else Color.TRANSPARENT)
        }
    }

    internal fun setUsersShown(shown: Boolean) {
        showUsers = shown
        userPanel.visibility = if (shown) View.VISIBLE else View.GONE
        findViewById<View>(R.id.pocMenuScroll).visibility = if (shown) View.GONE else View.VISIBLE
        if (shown) {
            lastUserListSig = emptyList()
            populateUserListDebounced()
        }
    }

    internal fun populateUserListDebounced() {
        userListJob?.cancel()
        userListJob = lifecycleScope.launch {
            delay(150)
            populateUserList()
        }
    }

    /** Rebuilds the rows of [userListContainer] from [members], unless nothing they show changed. */
    internal fun populateUserList() {
        val private = pttViewModel.privateConversationMemberIds.value
        val sig = listOf(members, private)
        if (sig == lastUserListSig) return updateSpeakingIndicators()
        lastUserListSig = sig
        userListContainer.removeAllViews()
        for (m in members) {
            val row = layoutInflater.inflate(R.layout.item_online_user, userListContainer, false)
            row.tag = m.id
            row.findViewById<TextView>(R.id.userName).text = m.name
            row.findViewById<TextView>(R.id.userCode).text = m.code
            row.findViewById<TextView>(R.id.userLocation).text = m.location
            val role = when {
                m.isModerator -> "MOD"
                m.isOperator -> "OP"
                m.isSilenced -> "DIBISUKAN"
                m.channelRole != "user" -> m.channelRole.uppercase()
                else -> ""
            }
            row.findViewById<TextView>(R.id.userRole).text = role
            row.findViewById<View>(R.id.imageViewMuteOverlay).visibility = if (m.isSilent || m.isSilenced) View.VISIBLE else View.GONE
            row.findViewById<View>(R.id.imageViewPrivateLock).visibility = if (m.id in private) View.VISIBLE else View.GONE
            AvatarLoader.load(row.findViewById(R.id.avatarImg), m.avatarPath, lifecycleScope, circular = true)
            userListContainer.addView(row)
        }
        findViewById<TextView>(R.id.pocUsersTitle).text = "Pengguna (${members.size})"
        PocLauncherUi.prepare(userListContainer)
        PocResponsiveUi.prepare(userListContainer)
        updateSpeakingIndicators()
    }

    internal fun updateFrontLastPtt() {
        val known = pttViewModel.lastSpeakers.value[frontLastPttChannel].orEmpty()
        val names = frontLastPttNames.map { id ->
            members.firstOrNull { it.id == id }?.name ?: known.firstOrNull { it.userId == id }?.name ?: "#$id"
        }
        findViewById<TextView>(R.id.pocLastPtt).text = if (names.isEmpty()) "" else "Terakhir: " + names.joinToString(", ")
    }

    internal fun applyLatency(ms: Int) {
        pingText.text = if (ms > 0) "$ms" else "--"
        val bars = when {
            ms <= 0 -> 0
            ms < 100 -> 5
            ms < 200 -> 4
            ms < 400 -> 3
            ms < 800 -> 2
            else -> 1
        }
        val color = if (bars >= 4) Color.rgb(0x34, 0xD3, 0x99) else if (bars >= 2) Color.rgb(0xFB, 0xBF, 0x24) else Color.rgb(0xF8, 0x71, 0x71)
        signalBars.setSignal(bars, color, connected)
    }

    internal fun showReactionToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /** The channel browser page: tabs, search and pages of channels; a tap switches channel. */
    internal fun showChannelList() {
        val page = PocPage(this, R.layout.dialog_kanal_browser)
        val progress = page.findViewById<View>(R.id.progressBar)
        val search = page.findViewById<EditText>(R.id.channelSearch)
        val tabUmum = page.findViewById<TextView>(R.id.tabUmum)
        val tabRegional = page.findViewById<TextView>(R.id.tabRegional)
        val container = page.findViewById<LinearLayout>(R.id.chListContainer)
        val current = Ref.ObjectRef<List<ChannelInfo>>().apply { element = emptyList() }
        val tab = Ref.ObjectRef<String>().apply { element = TAB_UMUM }
        val shown = Ref.IntRef()
        val density = resources.displayMetrics.density
        val render = { name: String ->
            tab.element = name
            shown.element = 0
            showChannelListRender(progress, search, tabUmum, tabRegional, current, tab, shown, container, this, density, CHANNEL_PAGE_SIZE, page, current.element)
        }
        tabUmum.setOnClickListener { render(TAB_UMUM) }
        tabRegional.setOnClickListener { render(TAB_REGIONAL) }
        search.addTextChangedListener(
            ChannelListTextWatcher(this, progress, search, tabUmum, tabRegional, current, tab, shown, container, density, CHANNEL_PAGE_SIZE, page)
        )
        page.show()
        val job = lifecycleScope.launch {
            launch { collectChannelsList(page, progress, search, tabUmum, tabRegional, current, tab, shown, container, density, CHANNEL_PAGE_SIZE) }
            launch { refreshChannelsList(page) }
        }
        page.setOnDismissListener { job.cancel() }
        pttViewModel.requestChannelsList()
    }

    internal fun showChannelInfoDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_channel_info, null)
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        val title = view.findViewById<TextView>(R.id.ciTitle)
        val desc = view.findViewById<TextView>(R.id.ciDesc)
        val logo = view.findViewById<ImageView>(R.id.ciLogo)
        val number = view.findViewById<TextView>(R.id.ciNumber)
        val private = view.findViewById<View>(R.id.ciPrivate)
        val privateLabel = view.findViewById<TextView>(R.id.ciPrivateLabel)
        val lastPtt = view.findViewById<TextView>(R.id.ciLastPtt)
        view.findViewById<View>(R.id.ciClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
        val job = lifecycleScope.launch {
            launch { collectChannelInfo(this@MainActivity, dialog, title, channel.toString(), desc, logo, number, private, privateLabel) }
            launch { collectLastSpeakers(this@MainActivity, dialog, lastPtt) }
        }
        dialog.setOnDismissListener { job.cancel() }
        PocDialogUi.apply(dialog)
        pttViewModel.requestChannelsList()
    }

    internal fun showChannelKeyDialog(request: ChannelKeyRequest) {
        keyDialog?.dismiss()
        val view = layoutInflater.inflate(R.layout.dialog_key, null)
        val dialog = PocAlertDialogBuilder(this).setView(view).setCancelable(false).create()
        val input = view.findViewById<EditText>(R.id.keyInput)
        view.findViewById<TextView>(R.id.keyTitle).text = "Kunci Channel ${request.channel}"
        view.findViewById<TextView>(R.id.keyMessage).text = "${request.channelName.ifBlank { "Channel ${request.channel}" }} memerlukan kunci."
        view.findViewById<View>(R.id.keySubmit).setOnClickListener {
            val key = input.text.toString().trim()
            if (key.isNotEmpty()) {
                dialog.dismiss()
                pttViewModel.submitChannelKey(key)
            }
        }
        view.findViewById<View>(R.id.keyCancel).setOnClickListener {
            dialog.dismiss()
            pttViewModel.cancelChannelKey()
        }
        keyDialog = dialog
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    internal fun showPrivateInviteDialog(invite: PrivateConversationInvite) {
        val view = layoutInflater.inflate(R.layout.dialog_private_invite, null)
        val dialog = PocAlertDialogBuilder(this).setView(view).setCancelable(false).create()
        view.findViewById<TextView>(R.id.inviteMessage).text = "${invite.fromName} mengajak Anda bicara privat di channel ${invite.channel}."
        view.findViewById<View>(R.id.inviteAccept).setOnClickListener {
            dialog.dismiss()
            pttViewModel.acceptPrivateConversation(invite.roomId)
        }
        view.findViewById<View>(R.id.inviteDecline).setOnClickListener {
            dialog.dismiss()
            pttViewModel.declinePrivateConversation(invite.roomId)
        }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    // ---- people around the radio ----
    internal fun applyMessageButtonState(connected: Boolean, unread: Int = pttViewModel.dmUnreadTotal.value) {}

    internal fun updatePokeBadge(pokes: List<PokeEntry>) {}

    // ---- settings, privacy, DM PIN and location ----

    // ---- profile, announcements, banners, pages and updates ----
    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {}

    internal fun showUpdateRequiredDialog(message: String) {}

    internal fun maybeShowNextPublicAnnouncement() {}

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----

        // ---- radio home: channel info and list ----
        internal const val REQUEST_RADIO_PERMISSIONS = 41
        internal const val TAB_UMUM = "umum"
        internal const val TAB_REGIONAL = "regional"
        internal const val CHANNEL_PAGE_SIZE = 30

        internal fun showChannelInfoDialogBind(
            activity: MainActivity, ciTitle: TextView, numStr: String, descView: TextView, ciLogo: ImageView,
            ciNumber: TextView, ciPrivate: View, ciPrivateLabel: TextView, dialog: AlertDialog, meta: ChannelInfo?
        ) {
            ciTitle.text = meta?.name ?: activity.pttViewModel.channelTitle.value
            ciNumber.text = numStr
            descView.text = meta?.info ?: activity.pttViewModel.channelDescription.value
            val private = meta != null && (meta.hasKey || meta.mode.startsWith("private"))
            ciPrivate.visibility = if (private) View.VISIBLE else View.GONE
            ciPrivateLabel.text = if (meta?.isLocked == true) "Channel dikunci" else "Channel privat, masuk dengan kunci"
            meta?.let { AvatarLoader.loadChannelLogo(ciLogo, it.logoPath, activity.lifecycleScope) }
        }

        internal fun showChannelInfoDialogRenderLastPtt(view: TextView, speakers: List<PttManager.LastSpeaker>) {
            val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
            view.text = "Terakhir bicara:\n" + speakers.joinToString("\n") { "${it.name}  ${clock.format(Date(it.atMs))}" }
        }

        /** Fills [container] with the first [shown] channels of [currentTab] that match the search; a row tap joins it. */
        internal fun showChannelListRender(
            progress: View, search: EditText, tabUmum: TextView, tabRegional: TextView,
            current: Ref.ObjectRef<List<ChannelInfo>>, currentTab: Ref.ObjectRef<String>, shown: Ref.IntRef,
            container: LinearLayout, activity: MainActivity, density: Float, pageSize: Int, page: PocPage, list: List<ChannelInfo>
        ) {
            current.element = list
            progress.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            val regional = currentTab.element == TAB_REGIONAL
            tabUmum.isSelected = !regional
            tabRegional.isSelected = regional
            tabUmum.alpha = if (regional) 0.5f else 1f
            tabRegional.alpha = if (regional) 1f else 0.5f
            val query = search.text.toString().trim()
            val matching = list.filter { (it.mode == "regional" || it.ld) == regional }.filter {
                query.isEmpty() || it.number.toString().startsWith(query) ||
                    it.name.contains(query, true) || it.info.contains(query, true)
            }
            shown.element = shown.element.coerceAtLeast(pageSize).coerceAtMost(matching.size)
            container.removeAllViews()
            val inflater = LayoutInflater.from(activity)
            for (ch in matching.take(shown.element)) {
                val row = inflater.inflate(R.layout.item_kanal_baris, container, false)
                row.findViewById<TextView>(R.id.chNum).text = ch.number.toString()
                row.findViewById<TextView>(R.id.chName).text = ch.name + if (ch.hasKey || ch.isLocked) " [kunci]" else ""
                row.findViewById<TextView>(R.id.chDesc).text = ch.info
                row.findViewById<TextView>(R.id.chOnlineCount).text =
                    if (ch.maxUsers > 0) "${ch.onlineCount}/${ch.maxUsers}" else ch.onlineCount.toString()
                if (ch.number == activity.channel) row.setBackgroundColor(Color.rgb(0x1B, 0x3A, 0x1B))
                AvatarLoader.loadChannelLogo(row.findViewById(R.id.chLogo), ch.logoPath, activity.lifecycleScope)
                row.setOnClickListener {
                    page.dismiss()
                    if (ch.number != activity.channel) activity.pttViewModel.switchChannel(ch.number)
                }
                container.addView(row)
            }
            if (matching.size > shown.element) {
                container.addView(TextView(activity).apply {
                    text = "Muat lagi (${matching.size - shown.element})"
                    gravity = Gravity.CENTER
                    minHeight = (48 * density).toInt()
                    setOnClickListener {
                        shown.element += pageSize
                        showChannelListRender(progress, search, tabUmum, tabRegional, current, currentTab, shown, container, activity, density, pageSize, page, current.element)
                    }
                })
            }
            PocLauncherUi.prepare(container)
            PocResponsiveUi.prepare(container)
        }


        // ---- people around the radio ----

        // ---- settings ----

        // ---- channel administration ----
    }
}
