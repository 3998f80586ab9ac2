package id.landefen.free

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.data.AnnouncementDialog
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.DisplayTextSanitizer
import id.landefen.free.data.InAppUpdateManager
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.consumePublicAnnouncement
import id.landefen.free.net.ApiResult
import id.landefen.free.net.ExtraMenuItem
import id.landefen.free.net.RakomApi
import id.landefen.free.net.fetchAppMenuConfig
import id.landefen.free.net.getBanners
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    internal var profileDialog: AlertDialog? = null
    /** Announcements shown since this screen opened; public ones come one dialog at a time. */
    internal val shownAnnouncementIds = mutableSetOf<Long>()
    internal var publicAnnouncementOpen = false
    internal var serverAnnouncementOpen: Long? = null
    internal var inAppUpdate: InAppUpdateManager? = null
    internal var updateReadyShown = false
    internal val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::uploadAvatarFrom) }
    internal val updateFlowLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}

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
        // settings: buttons
        startProfileAndUpdates()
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
    internal fun applyMessageButtonState(connected: Boolean, unread: Int = pttViewModel.dmUnreadTotal.value) {}

    internal fun updatePokeBadge(pokes: List<PokeEntry>) {}

    // ---- settings, privacy, DM PIN and location ----

    // ---- profile, announcements, banners, pages and updates ----
    /** The profile from the home's avatar and name, the in-app update check, announcements, banners and the app menu. */
    internal fun startProfileAndUpdates() {
        listOf(R.id.avatarFrame, R.id.userName).forEach { findViewById<View>(it)?.setOnClickListener { showProfileDialog() } }
        inAppUpdate = InAppUpdateManager(this, updateFlowLauncher) { showUpdateReadyDialog() }.also { it.checkForUpdate() }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) { inAppUpdate?.onResume() }
            override fun onDestroy(owner: LifecycleOwner) { inAppUpdate?.unregister() }
        })
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pttViewModel.announcementDialog.collect { it?.let(::showServerAnnouncement) }
            }
        }
        lifecycleScope.launch { loadBanners() }
        lifecycleScope.launch { addAppMenuItems() }
    }

    /** Inflates [layout] into a launcher-styled dialog; the scope given to [bind] ends when it is dismissed. */
    internal fun showPocDialog(
        layout: Int, cancelable: Boolean = true, onDismiss: () -> Unit = {},
        bind: (View, AlertDialog, CoroutineScope) -> Unit,
    ): AlertDialog {
        val v = layoutInflater.inflate(layout, null)
        val dlg = PocAlertDialogBuilder(this).setView(v).setCancelable(cancelable).create()
        val scope = CoroutineScope(lifecycleScope.coroutineContext + SupervisorJob(lifecycleScope.coroutineContext[Job]))
        dlg.setOnDismissListener { scope.cancel(); onDismiss() }
        bind(v, dlg, scope)
        dlg.show()
        PocDialogUi.apply(dlg)
        return dlg
    }

    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {
        showPocDialog(R.layout.dialog_info, cancelable = onConfirm == null) { v, dlg, _ ->
            v.findViewById<ImageView>(R.id.infoIcon).apply { setImageResource(icon); setBackgroundResource(iconBg) }
            v.findViewById<TextView>(R.id.infoTitle).text = title
            v.findViewById<TextView>(R.id.infoMessage).text = msg
            v.findViewById<TextView>(R.id.infoPrimary).apply {
                text = confirm
                setOnClickListener { dlg.dismiss(); onConfirm?.invoke() }
            }
        }
    }

    /** The server refuses this version: the store page is offered. */
    internal fun showUpdateRequiredDialog(message: String) {
        showInfoDialog(R.drawable.ic_system_update, R.drawable.circle_blue_soft, "Perbarui Aplikasi", message, "Perbarui") {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))) }
                .onFailure { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))) } }
        }
    }

    /** An in-app update finished downloading; the listener and onResume may both report it. */
    internal fun showUpdateReadyDialog() {
        if (updateReadyShown) return
        updateReadyShown = true
        showInfoDialog(R.drawable.ic_system_update, R.drawable.circle_blue_soft, "Pembaruan Siap",
            "Versi baru sudah diunduh. Pasang sekarang?", "Pasang") { inAppUpdate?.completeUpdate() }
    }

    internal fun maybeShowNextPublicAnnouncement() {
        if (publicAnnouncementOpen) return
        val item = authViewModel.publicAnnouncements.value.firstOrNull { it.id !in shownAnnouncementIds } ?: return
        shownAnnouncementIds += item.id
        publicAnnouncementOpen = true
        showMessageDialog(item.title, item.category, item.message) {
            publicAnnouncementOpen = false
            authViewModel.viewModelScope.launch { authViewModel.consumePublicAnnouncement(item) }
            maybeShowNextPublicAnnouncement()
        }
    }

    /** The radio server's announcement; one already shown from the public list is only marked seen. */
    internal fun showServerAnnouncement(a: AnnouncementDialog) {
        if (serverAnnouncementOpen == a.id) return
        if (!shownAnnouncementIds.add(a.id)) return pttViewModel.consumeAnnouncementDialog()
        serverAnnouncementOpen = a.id
        showMessageDialog(a.title, a.category, a.message) {
            serverAnnouncementOpen = null
            pttViewModel.consumeAnnouncementDialog()
        }
    }

    internal fun showMessageDialog(title: String, category: String, message: String, onClose: () -> Unit) {
        showPocDialog(R.layout.dialog_message, onDismiss = onClose) { v, dlg, _ ->
            v.findViewById<TextView>(R.id.msgDlgTitle).text = title
            v.findViewById<TextView>(R.id.msgDlgCategory).text =
                when (category) { "announcement" -> "PENGUMUMAN"; "info" -> "INFO"; else -> category.uppercase() }
            // Plain text keeps its line breaks; HTML is shown as it is.
            val body = if ('<' in message) message else TextUtils.htmlEncode(message).replace("\n", "<br>")
            v.findViewById<WebView>(R.id.msgDlgWeb).loadDataWithBaseURL(null, buildWebPageDoc(body), "text/html", "utf-8", null)
            v.findViewById<View>(R.id.msgDlgClose).setOnClickListener { dlg.dismiss() }
        }
    }

    /** A full HTML page around [body], in the app's dark colours. */
    internal fun buildWebPageDoc(body: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>body{margin:12px;background:#202020;color:#eee;font-family:sans-serif;line-height:1.5;overflow-wrap:break-word}" +
            "a{color:#4FC3F7}img{max-width:100%;height:auto}</style></head><body>$body</body></html>"

    internal fun showWebPageDialog(title: String, load: suspend (TextView, ProgressBar, WebView) -> Unit) {
        showPocDialog(R.layout.dialog_webpage) { v, dlg, scope ->
            val titleView = v.findViewById<TextView>(R.id.wpTitle).apply { text = title }
            v.findViewById<View>(R.id.wpClose).setOnClickListener { dlg.dismiss() }
            scope.launch { load(titleView, v.findViewById(R.id.wpProgress), v.findViewById(R.id.wpWebView)) }
        }
    }

    /** A menu item of the server's app config: its own content, or an outside page. */
    internal fun openMenuItem(item: ExtraMenuItem) = showWebPageDialog(item.label) { title, progress, web ->
        if (item.type == "internal") {
            loadInternalMenuPage(item.label, item.id, title, progress, web)
        } else {
            web.webViewClient = ExternalPageClient(progress)
            web.loadUrl(item.url)
        }
    }

    /** One of the server's pages by key (about, privacy, terms). */
    internal fun openPage(title: String, key: String) =
        showWebPageDialog(title) { t, progress, web -> showWebPageContent(title, key, t, progress, web) }

    /** Adds the server's extra menu items to the home menu, after the settings item and in its look. */
    internal suspend fun addAppMenuItems() {
        val items = withContext(Dispatchers.IO) { fetchAppMenuConfig() }.extraMenus.sortedBy { it.sortOrder }
        val anchor = findViewById<TextView>(R.id.btnSettings) ?: return
        val menu = anchor.parent as? ViewGroup ?: return
        items.forEachIndexed { i, item ->
            val row = TextView(this).apply {
                text = item.label
                gravity = anchor.gravity
                background = anchor.background?.constantState?.newDrawable()
                setTextColor(anchor.textColors)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, anchor.textSize)
                setPadding(anchor.paddingLeft, anchor.paddingTop, anchor.paddingRight, anchor.paddingBottom)
                isFocusable = true
                setOnClickListener { openMenuItem(item) }
            }
            menu.addView(row, menu.indexOfChild(anchor) + 1 + i, ViewGroup.MarginLayoutParams(anchor.layoutParams))
        }
    }

    /** Shows the cached banners at once, then the server's list when its version or URLs differ. */
    internal suspend fun loadBanners() {
        val pager = findViewById<RecyclerView>(R.id.bannerPager) ?: return
        val (version, cached) = authViewModel.store.getBannerCache()
        showBanners(pager, cached)
        val fresh = (RakomApi.getBanners() as? ApiResult.Success)?.data ?: return
        if (fresh.version != version || fresh.urls != cached) {
            authViewModel.store.saveBannerCache(fresh.version, fresh.urls)
            showBanners(pager, fresh.urls)
        }
    }

    internal fun showBanners(pager: RecyclerView, urls: List<String>) {
        findViewById<View>(R.id.bannerArea)?.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        if (pager.layoutManager == null) {
            pager.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            PagerSnapHelper().attachToRecyclerView(pager)
        }
        pager.adapter = BannerAdapter(urls, lifecycleScope, resources.displayMetrics.widthPixels)
    }

    /** Sets the subtitle of an item_profile_action row; a blank one is hidden. */
    internal fun setActionSubtitle(row: View, text: String) {
        row.findViewById<TextView>(R.id.actionSubtitle)?.apply {
            this.text = text
            visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }
    }

    internal fun showError(view: TextView, message: String?) {
        view.text = message.orEmpty()
        view.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** Runs a profile edit; the dialog closes when it succeeds, else the server's refusal is shown on it. */
    internal fun saveProfileEdit(scope: CoroutineScope, dlg: AlertDialog, error: TextView?, action: () -> Job) {
        scope.launch {
            action().join()
            val state = authViewModel.profileActionState.value
            when {
                !state.isError -> dlg.dismiss()
                error != null -> showError(error, state.message)
                else -> Toast.makeText(this@MainActivity, state.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun showProfileDialog() {
        profileDialog?.dismiss()
        profileDialog = showPocDialog(R.layout.dialog_profile, onDismiss = { profileDialog = null; authViewModel.consumeProfileMessage() }) { v, dlg, scope ->
            val avatar = v.findViewById<ImageView>(R.id.profAvatar)
            val deletePhoto = v.findViewById<View>(R.id.profDeletePhoto)
            val expiry = v.findViewById<TextView>(R.id.profCustomIdExpiry)
            fun row(id: Int, title: String, onClick: (() -> Unit)? = null): View = v.findViewById<View>(id).also { r ->
                r.findViewById<TextView>(R.id.actionTitle).text = title
                setActionSubtitle(r, "")
                onClick?.let { click -> r.setOnClickListener { click() } }
            }
            v.findViewById<View>(R.id.profBack).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.profChangePhoto).setOnClickListener { avatarPicker.launch("image/*") }
            deletePhoto.setOnClickListener { authViewModel.deleteAvatar() }
            avatar.setOnClickListener { authViewModel.userProfile.value?.let { showPhotoPreview(it.name, it.avatarPath) } }
            val name = row(R.id.profRowName, "Nama") { showEditNameDialog() }
            val bio = row(R.id.profRowBio, "Bio") { showEditBioDialog() }
            val customId = row(R.id.profRowCustomId, "ID Khusus") { showEditCustomIdDialog() }
            val email = row(R.id.profRowEmail, "Email") { showChangeEmailDialog() }
            row(R.id.profRowPassword, "Kata Sandi") { showChangePasswordDialog() }
            val location = row(R.id.profRowLocation, "Lokasi")
            row(R.id.profRowFriends, "Teman")
            row(R.id.profRowBlocked, "Pengguna Diblokir")
            row(R.id.profRowLinkDevice, "Hubungkan Perangkat") { DeviceCodeDialogs.showApprove(this, authViewModel, lifecycleScope) }
            row(R.id.profRowDelete, "Hapus Akun") { showDeleteAccountDialog() }
            row(R.id.profRowLogout, "Keluar")
            scope.launch {
                authViewModel.userProfile.collect { p ->
                    v.findViewById<TextView>(R.id.profDisplayName).text = p?.name.orEmpty()
                    v.findViewById<TextView>(R.id.profDisplayEmail).text = p?.email.orEmpty()
                    v.findViewById<TextView>(R.id.profInitials).text = DisplayTextSanitizer.firstGrapheme(p?.name.orEmpty())
                    setActionSubtitle(name, p?.name.orEmpty())
                    setActionSubtitle(bio, p?.bio?.ifBlank { null } ?: "Belum diisi")
                    setActionSubtitle(email, p?.email.orEmpty())
                    setActionSubtitle(location, p?.locationShort.orEmpty())
                    val path = p?.avatarPath.orEmpty()
                    avatar.visibility = if (path.isBlank()) View.GONE else View.VISIBLE
                    deletePhoto.visibility = avatar.visibility
                    if (path.isNotBlank()) AvatarLoader.load(avatar, path, scope, circular = true)
                }
            }
            scope.launch {
                authViewModel.customIdStatus.collect { c ->
                    val shown = if (c.canSet || c.active) View.VISIBLE else View.GONE
                    listOf(customId, v.findViewById(R.id.profDividerBeforeCustomId)).forEach { it.visibility = shown }
                    setActionSubtitle(customId, c.code)
                    showError(expiry, when {
                        !c.active -> null
                        c.lifetime -> "Berlaku seumur hidup"
                        else -> c.expireAt?.let { "Berlaku sampai $it" }
                    })
                }
            }
            scope.launch {
                authViewModel.profileActionState.collect { s ->
                    v.findViewById<View>(R.id.profBusyText).visibility = if (s.busy) View.VISIBLE else View.GONE
                    showError(v.findViewById(R.id.profStatus), s.message)
                }
            }
        }
    }

    internal fun showPhotoPreview(name: String, path: String) {
        if (path.isBlank()) return
        showPocDialog(R.layout.dialog_photo_preview) { v, dlg, scope ->
            v.findViewById<TextView>(R.id.ppName).text = name
            AvatarLoader.load(v.findViewById(R.id.ppImage), path, scope)
            v.findViewById<View>(R.id.ppClose).setOnClickListener { dlg.dismiss() }
        }
    }

    /** Uploads the picked image as the profile photo. */
    internal fun uploadAvatarFrom(uri: Uri) {
        lifecycleScope.launch {
            val image = withContext(Dispatchers.IO) { runCatching { avatarDataUri(uri) }.getOrNull() }
            if (image == null) Toast.makeText(this@MainActivity, "Gambar tidak bisa dibaca.", Toast.LENGTH_SHORT).show()
            else authViewModel.uploadAvatar(image)
        }
    }

    /** The image at [uri], at most 512 px on its longer side, as a JPEG data URI. */
    internal fun avatarDataUri(uri: Uri): String {
        val src = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
        val scale = minOf(1f, 512f / maxOf(src.width, src.height))
        val bmp = Bitmap.createScaledBitmap(src, maxOf(1, (src.width * scale).toInt()), maxOf(1, (src.height * scale).toInt()), true)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    internal fun showEditNameDialog() {
        showPocDialog(R.layout.dialog_edit_name) { v, dlg, scope ->
            val input = v.findViewById<EditText>(R.id.editNameInput)
            val error = v.findViewById<TextView>(R.id.editNameError)
            input.setText(authViewModel.userProfile.value?.name.orEmpty())
            val quota = authViewModel.nameChangeStatus.value
            v.findViewById<TextView>(R.id.editNameQuota).text = when {
                quota.unlimited -> "Ganti nama tanpa batas"
                quota.remaining >= 0 -> "Sisa ganti nama: ${quota.remaining} dari ${quota.limit}"
                else -> "Nama dapat diganti ${quota.limit} kali"
            }
            v.findViewById<View>(R.id.editNameCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.editNameSave).setOnClickListener {
                val newName = DisplayTextSanitizer.sanitizeDisplayName(input.text.toString())
                if (newName.isBlank()) showError(error, "Nama tidak boleh kosong.")
                else saveProfileEdit(scope, dlg, error) { authViewModel.updateName(newName) }
            }
        }
    }

    internal fun showEditBioDialog() {
        showPocDialog(R.layout.dialog_edit_bio) { v, dlg, scope ->
            val input = v.findViewById<EditText>(R.id.editBioInput)
            val max = DisplayTextSanitizer.INFO_MAX_GRAPHEMES
            input.addTextChangedListener(EditBioTextWatcher(v.findViewById(R.id.editBioCounter), max, this))
            input.setText(authViewModel.userProfile.value?.bio.orEmpty())
            v.findViewById<View>(R.id.editBioCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.editBioSave).setOnClickListener {
                val newBio = input.text.toString()
                if (DisplayTextSanitizer.graphemeCount(newBio) > max) {
                    Toast.makeText(this, "Bio maksimal $max karakter.", Toast.LENGTH_SHORT).show()
                } else {
                    saveProfileEdit(scope, dlg, null) { authViewModel.updateBio(newBio) }
                }
            }
        }
    }

    internal fun showEditCustomIdDialog() {
        showPocDialog(R.layout.dialog_edit_custom_id) { v, dlg, scope ->
            val input = v.findViewById<EditText>(R.id.editCustomIdInput)
            input.setText(authViewModel.customIdStatus.value.code)
            v.findViewById<CheckBox>(R.id.editCustomIdCapsToggle).setOnCheckedChangeListener { _, caps ->
                input.filters = if (caps) arrayOf(InputFilter.AllCaps()) else emptyArray()
                if (caps) input.setText(input.text.toString().uppercase())
            }
            v.findViewById<View>(R.id.editCustomIdCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.editCustomIdSave).setOnClickListener {
                saveProfileEdit(scope, dlg, v.findViewById(R.id.editCustomIdError)) { authViewModel.setCustomId(input.text.toString()) }
            }
        }
    }

    /** A new email: a code is sent to it, and typing that code back moves the account there. */
    internal fun showChangeEmailDialog() {
        showPocDialog(R.layout.dialog_change_email) { v, dlg, scope ->
            val otp = v.findViewById<EditText>(R.id.emailDialogOtpInput)
            val confirm = v.findViewById<View>(R.id.emailDialogConfirm)
            val error = v.findViewById<TextView>(R.id.emailDialogError)
            v.findViewById<TextView>(R.id.emailDialogCurrent).text = "Email sekarang: ${authViewModel.userProfile.value?.email.orEmpty()}"
            v.findViewById<View>(R.id.emailDialogClose).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.emailDialogSendOtp).setOnClickListener {
                scope.launch {
                    authViewModel.requestChangeEmail(v.findViewById<EditText>(R.id.emailDialogInput).text.toString()).join()
                    val s = authViewModel.profileActionState.value
                    showError(error, s.message.takeIf { s.isError })
                    if (!s.isError) {
                        v.findViewById<TextView>(R.id.emailDialogSubtitle).text = s.message
                        otp.visibility = View.VISIBLE
                        confirm.visibility = View.VISIBLE
                    }
                }
            }
            confirm.setOnClickListener { saveProfileEdit(scope, dlg, error) { authViewModel.confirmChangeEmail(otp.text.toString()) } }
        }
    }

    internal fun showChangePasswordDialog() {
        showPocDialog(R.layout.dialog_change_password) { v, dlg, scope ->
            val error = v.findViewById<TextView>(R.id.pwdDialogError)
            fun text(id: Int) = v.findViewById<EditText>(id).text.toString()
            v.findViewById<View>(R.id.pwdDialogCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.pwdDialogSave).setOnClickListener {
                if (text(R.id.pwdDialogNew) != text(R.id.pwdDialogConfirm)) showError(error, "Konfirmasi kata sandi tidak sama.")
                else saveProfileEdit(scope, dlg, error) { authViewModel.changePassword(text(R.id.pwdDialogOld), text(R.id.pwdDialogNew)) }
            }
        }
    }

    /** Deletes the account with its password; the radio stops and the login dialog follows. */
    internal fun showDeleteAccountDialog() {
        showPocDialog(R.layout.dialog_delete_account) { v, dlg, scope ->
            v.findViewById<View>(R.id.deleteAccCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.deleteAccConfirm).setOnClickListener {
                scope.launch {
                    authViewModel.deleteAccount(v.findViewById<EditText>(R.id.deleteAccPassword).text.toString()).join()
                    val s = authViewModel.profileActionState.value
                    if (s.isError) return@launch Toast.makeText(this@MainActivity, s.message, Toast.LENGTH_SHORT).show()
                    powerIntent = false
                    pttViewModel.stop()
                    setToggleChecked(false)
                    applyRadioState(false)
                    dlg.dismiss()
                    profileDialog?.dismiss()
                    showLoginDialog()
                }
            }
        }
    }

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----

        // ---- radio home: channel info and list ----

        // ---- people around the radio ----

        // ---- settings ----

        // ---- channel administration ----
    }
}
