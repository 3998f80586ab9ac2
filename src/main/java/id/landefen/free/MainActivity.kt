package id.landefen.free

import android.app.Dialog
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.DmPinCheck
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PttBindingPolicy
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.UserDataStore
import id.landefen.free.net.LocationProvinceOption
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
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
        // settings: buttons
        findViewById<View>(R.id.btnSettings).setOnClickListener { showSettingsDialog() }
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
    internal fun applyMessageButtonState(connected: Boolean, unread: Int = pttViewModel.dmUnreadTotal.value) {}

    internal fun updatePokeBadge(pokes: List<PokeEntry>) {}

    // ---- settings, privacy, DM PIN and location ----
    /** A scope for a dialog's collectors, cancelled when the dialog is dismissed. */
    internal fun Dialog.collectorScope(): CoroutineScope =
        CoroutineScope(lifecycleScope.coroutineContext + Job(lifecycleScope.coroutineContext[Job]))
            .also { scope -> setOnDismissListener { scope.cancel() } }

    internal fun showSettingDialog(layout: Int): Pair<View, AlertDialog> {
        val v = layoutInflater.inflate(layout, null)
        val dlg = PocAlertDialogBuilder(this).setView(v).create()
        v.findViewById<View>(R.id.setClose)?.setOnClickListener { dlg.dismiss() }
        dlg.show()
        PocDialogUi.apply(dlg)
        return v to dlg
    }

    /** Shows [flow] on the switch [id]; only the user's taps reach [onChange]. */
    internal fun CoroutineScope.bindSwitch(root: View, id: Int, flow: Flow<Boolean>, onChange: (Boolean) -> Unit) {
        val sw = root.findViewById<CompoundButton>(id)
        launch {
            flow.collect {
                sw.setOnCheckedChangeListener(null)
                sw.isChecked = it
                sw.setOnCheckedChangeListener { _, checked -> onChange(checked) }
            }
        }
    }

    internal fun showSettingsDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_settings)
        v.findViewById<View>(R.id.catUmum).setOnClickListener { showSettingsUmumDialog() }
        v.findViewById<View>(R.id.catAudio).setOnClickListener { showSettingsAudioDialog() }
        v.findViewById<View>(R.id.catPtt).setOnClickListener { showSettingsPttDialog() }
        v.findViewById<View>(R.id.pocTheme).setOnClickListener { dlg.dismiss(); PocThemeUi.choose(this) }
    }

    internal fun showSettingsUmumDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_settings_umum)
        val store = authViewModel.store
        with(dlg.collectorScope()) {
            bindSwitch(v, R.id.setKeepScreen, authViewModel.keepScreenOn) { authViewModel.setKeepScreenOn(it) }
            bindSwitch(v, R.id.setKeepScreenWhileTalking, authViewModel.keepScreenOnWhileTalking) {
                authViewModel.setKeepScreenOnWhileTalking(it)
            }
            bindSwitch(v, R.id.setAutoStartRadio, store.autoStartRadio) { lifecycleScope.launch { store.setAutoStartRadio(it) } }
            bindSwitch(v, R.id.setDmNotifications, store.dmNotificationsEnabled) {
                lifecycleScope.launch { store.setDmNotificationsEnabled(it) }
            }
        }
    }

    internal fun showSettingsAudioDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_settings_audio)
        val store = authViewModel.store
        val gain = v.findViewById<SeekBar>(R.id.setMicGain)
        val gainVal = v.findViewById<TextView>(R.id.setMicGainVal)
        // The capture takes a gain of 1..5: the bar's 0..400 above 1.
        gain.setOnSeekBarChangeListener(SimpleSeekListener { p, fromUser ->
            gainVal.text = "%.1fx".format(1f + p / 100f)
            if (fromUser) PttManager.setMicGain(1f + p / 100f)
        })
        gain.progress = ((PttManager.micGain - 1f) * 100).toInt()
        gainVal.text = "%.1fx".format(PttManager.micGain)
        v.findViewById<View>(R.id.setToneVolume).setOnClickListener { showToneVolumeDialog() }
        dlg.collectorScope().bindSwitch(v, R.id.setConnectTone, store.connectToneEnabled) {
            PttManager.connectToneEnabled = it
            lifecycleScope.launch { store.setConnectToneEnabled(it) }
        }
    }

    internal fun showToneVolumeDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_tone_volume)
        val tones = assets.list("").orEmpty().filter { it.startsWith("ptt_tone_") }.sorted()
        fun seek(seekId: Int, valId: Int, volume: Float, listener: (TextView) -> SeekBar.OnSeekBarChangeListener) {
            val value = v.findViewById<TextView>(valId)
            v.findViewById<SeekBar>(seekId).apply {
                progress = (volume * 100).toInt()
                value.text = "$progress%"
                setOnSeekBarChangeListener(listener(value))
            }
        }
        seek(R.id.tvStartSeek, R.id.tvStartVal, PttManager.startToneVolume) { StartToneSeekListener(it, this) }
        seek(R.id.tvMeSeek, R.id.tvMeVal, PttManager.meEndToneVolume) { MeEndToneSeekListener(it, this) }
        seek(R.id.tvRemoteSeek, R.id.tvRemoteVal, PttManager.remoteEndToneVolume) { RemoteEndToneSeekListener(it, this) }
        seek(R.id.tvHeadsetSeek, R.id.tvHeadsetVal, PttManager.headsetPttToneVolume) { HeadsetToneSeekListener(it, this) }
        fun spinner(id: Int, current: String, listener: AdapterView.OnItemSelectedListener) =
            v.findViewById<Spinner>(id).apply {
                adapter = ArrayAdapter(this@MainActivity, R.layout.spinner_item_dark, tones)
                setSelection(tones.indexOf(current).coerceAtLeast(0), false)
                onItemSelectedListener = listener
            }
        val me = spinner(R.id.tvMeToneSpinner, PttManager.meEndToneFile, MeEndToneListener(this, tones))
        val remote = spinner(R.id.tvRemoteToneSpinner, PttManager.remoteEndToneFile, RemoteEndToneListener(this, tones))
        val intro = spinner(R.id.tvIntroToneSpinner, PttManager.pttIntroFile, PttIntroToneListener(this, tones))
        fun preview(id: Int, file: () -> String, volume: () -> Float) =
            v.findViewById<View>(id).setOnClickListener { pttViewModel.playTonePreview(file(), volume()) }
        preview(R.id.tvMeTonePreview, { tones[me.selectedItemPosition] }) { PttManager.meEndToneVolume }
        preview(R.id.tvRemoteTonePreview, { tones[remote.selectedItemPosition] }) { PttManager.remoteEndToneVolume }
        preview(R.id.tvIntroTonePreview, { tones[intro.selectedItemPosition] }) { PttManager.startToneVolume }
        preview(R.id.tvHeadsetStartPreview, { "start_ptt_bt.mp3" }) { PttManager.headsetPttToneVolume }
        preview(R.id.tvHeadsetEndPreview, { "end_ptt_bt.mp3" }) { PttManager.headsetPttToneVolume }
        val store = authViewModel.store
        with(dlg.collectorScope()) {
            bindSwitch(v, R.id.tvIntroEnabled, store.pttIntroEnabled) { lifecycleScope.launch { store.setPttIntroEnabled(it) } }
            bindSwitch(v, R.id.tvIntroSendRemote, store.pttIntroSendRemote) {
                lifecycleScope.launch { store.setPttIntroSendRemote(it) }
            }
        }
    }

    internal fun showSettingsPttDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_settings_ptt)
        val hwPtt = v.findViewById<SwitchCompat>(R.id.setHwPtt)
        val hwBind = v.findViewById<View>(R.id.setHwBind)
        val hwBindDivider = v.findViewById<View>(R.id.setHwBindDivider)
        val hwOpenApp = v.findViewById<View>(R.id.setHwOpenApp)
        val hwOpenAppDivider = v.findViewById<View>(R.id.setHwOpenAppDivider)
        val hwOpenAppSwitch = v.findViewById<SwitchCompat>(R.id.setHwOpenAppSwitch)
        val keycode = Ref.IntRef()
        val sens01 = Ref.FloatRef().apply { element = authViewModel.voxSensitivity.value }
        val voxSens = v.findViewById<SeekBar>(R.id.setVoxSens)
        val voxSensVal = v.findViewById<TextView>(R.id.setVoxSensVal)
        val voxHang = v.findViewById<SeekBar>(R.id.setVoxHang)
        val voxHangVal = v.findViewById<TextView>(R.id.setVoxHangVal)
        val store = authViewModel.store
        with(dlg.collectorScope()) {
            launch {
                collectHwPtt(this@MainActivity, hwPtt, hwBind, hwBindDivider, keycode, hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch)
            }
            launch {
                collectHwKeycode(
                    this@MainActivity, keycode, v.findViewById(R.id.setHwBindTitle), hwPtt,
                    hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch,
                )
            }
            launch { authViewModel.hwPttOpenApp.collect(HwOpenAppCollector(keycode, hwOpenAppSwitch)) }
            launch { collectVoxHang(this@MainActivity, voxHang, voxHangVal) }
            launch { collectVoxLevel(this@MainActivity, v.findViewById(R.id.setVoxLevel), sens01, v.findViewById(R.id.setVoxStatus)) }
            launch {
                collectVoxSensitivity(
                    this@MainActivity, sens01, voxSens, voxSensVal,
                    v.findViewById(R.id.setVoxThreshLeft), v.findViewById(R.id.setVoxThreshRight),
                )
            }
            bindSwitch(v, R.id.setVox, store.voxEnabled) { authViewModel.setVoxEnabled(it) }
            launch { store.voxEnabled.collect { v.findViewById<View>(R.id.setVoxDetails).visibility = if (it) View.VISIBLE else View.GONE } }
            bindSwitch(v, R.id.setToggleMode, store.pttToggleMode) {
                PttHardwareBridge.setToggleMode(it)
                lifecycleScope.launch { store.setPttToggleMode(it) }
            }
            bindSwitch(v, R.id.setHidePtt, authViewModel.hidePttButton) { authViewModel.setHidePttButton(it) }
        }
        hwPtt.setOnCheckedChangeListener { _, on -> if (on != authViewModel.hwPttEnabled.value) authViewModel.setHwPttEnabled(on) }
        hwOpenAppSwitch.setOnCheckedChangeListener { b, on ->
            if (b.isEnabled && on != authViewModel.hwPttOpenApp.value) authViewModel.setHwPttOpenApp(on)
        }
        hwBind.setOnClickListener { showBindKeyDialog() }
        voxSens.setOnSeekBarChangeListener(SimpleSeekListener { p, fromUser ->
            if (fromUser) authViewModel.setVoxSensitivity(p / 100f)
        })
        voxHang.setOnSeekBarChangeListener(SimpleSeekListener { p, fromUser ->
            if (fromUser) authViewModel.setVoxHangMs(p)
        })
    }

    /** Binds the next key pressed as the hardware PTT key. */
    internal fun showBindKeyDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_bind_key)
        val startedAt = SystemClock.uptimeMillis()
        v.findViewById<View>(R.id.bindCancel).setOnClickListener { dlg.dismiss() }
        dlg.setOnKeyListener { _, keyCode, event ->
            val reserved = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER
            if (!PttBindingPolicy.accepts(event.action, event.repeatCount, event.downTime, startedAt, reserved)) return@setOnKeyListener false
            authViewModel.setHwPttKeycode(keyCode)
            dlg.dismiss()
            true
        }
    }

    internal fun setActionSubtitle(row: View, text: String) {
        row.findViewById<TextView>(R.id.actionSubtitle).apply {
            this.text = text
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    internal fun showPrivacyDialog() {
        val (v, dlg) = showSettingDialog(R.layout.dialog_privacy)
        val syncingDm = Ref.BooleanRef()
        val syncingHide = Ref.BooleanRef()
        val switchDm = v.findViewById<SwitchCompat>(R.id.pvDmSwitch)
        val switchHide = v.findViewById<SwitchCompat>(R.id.pvHideMessageIconSwitch)
        val rowLocation = v.findViewById<View>(R.id.pvRowLocation)
        val rowLock = v.findViewById<View>(R.id.pvRowMessageLock)
        rowLocation.findViewById<TextView>(R.id.actionTitle).text = "Lokasi"
        rowLock.findViewById<TextView>(R.id.actionTitle).text = "Kunci pesan"
        v.findViewById<View>(R.id.pvBack).setOnClickListener { dlg.dismiss() }
        dlg.collectorScope().bindPrivacyDialogBindings(this, syncingDm, switchDm, rowLocation, syncingHide, switchHide)
        lifecycleScope.launch { refreshDmPinStatus(rowLock) }
        switchDm.setOnCheckedChangeListener { _, on -> if (!syncingDm.element) authViewModel.setDmEnabled(on) }
        switchHide.setOnCheckedChangeListener { _, on -> if (!syncingHide.element) authViewModel.setHideMessageButton(on) }
        rowLocation.setOnClickListener { showLocationDialog() }
        rowLock.setOnClickListener {
            lifecycleScope.launch { showDmPinSettings(this@MainActivity, authViewModel.store) { lifecycleScope.launch { refreshDmPinStatus(rowLock) } } }
        }
    }

    /** The DM PIN dialog: [after] runs once the store accepts the PIN typed. */
    internal fun askForCurrentDmPin(
        store: UserDataStore,
        title: String = "Masukkan PIN",
        subtitle: String = "Masukkan PIN pesan Anda saat ini.",
        submit: String = "Lanjut",
        forceEntry: Boolean = false,
        after: () -> Unit,
    ) {
        val (view, dialog, pinPad) = showDmPinDialog(title, subtitle, submit)
        val err = view.findViewById<TextView>(R.id.pinDialogError)
        dialog.setCancelable(!forceEntry)
        view.findViewById<TextView>(R.id.pinDialogForgot).apply {
            visibility = View.VISIBLE
            setOnClickListener { dialog.dismiss(); showDmPinForgotDialog() }
        }
        view.findViewById<View>(R.id.pinDialogSubmit).setOnClickListener {
            val typed = pinPad.pin()
            if (!typed.matches(Regex("""\d{4,8}"""))) return@setOnClickListener showPinError(err, "Masukkan PIN 4–8 angka.")
            err.visibility = View.GONE
            pinPad.setLoading(true, submit)
            lifecycleScope.launch {
                when (val result = store.verifyDmPin(typed)) {
                    DmPinCheck.Success, DmPinCheck.NotConfigured -> { dialog.dismiss(); after() }
                    is DmPinCheck.Locked -> {
                        pinPad.setLoading(false, submit)
                        showPinError(err, "Tunggu ${result.remainingSeconds} detik sebelum mencoba lagi.")
                    }
                    DmPinCheck.Incorrect -> {
                        pinPad.setLoading(false, submit)
                        pinPad.clear()
                        showPinError(err, "PIN salah. Coba lagi.")
                    }
                }
            }
        }
    }

    internal fun showPinError(view: TextView, message: String) {
        view.text = message
        view.visibility = View.VISIBLE
    }

    internal fun showDmPinDialog(title: String, subtitle: String, submit: String): Triple<View, AlertDialog, DmPinPad> {
        val view = layoutInflater.inflate(R.layout.dialog_dm_pin, null)
        val pinPad = DmPinPad(view)
        view.findViewById<TextView>(R.id.pinDialogTitle).text = title
        view.findViewById<TextView>(R.id.pinDialogSubtitle).text = subtitle
        view.findViewById<TextView>(R.id.pinDialogSubmit).text = submit
        view.findViewById<TextView>(R.id.pinDialogForgot).visibility = View.GONE
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.pinDialogCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        PocDialogUi.apply(dialog)
        return Triple(view, dialog, pinPad)
    }

    /** Asks for a new PIN twice, then saves it. */
    internal fun showDmPinEditor(store: UserDataStore, title: String?, onChanged: () -> Unit) {
        val (view, dialog, pinPad) = showDmPinDialog(title ?: "Atur PIN", "Buat PIN 4–8 angka untuk kotak masuk.", "Lanjut")
        val err = view.findViewById<TextView>(R.id.pinDialogError)
        var first: String? = null
        view.findViewById<View>(R.id.pinDialogSubmit).setOnClickListener {
            val typed = pinPad.pin()
            if (!typed.matches(Regex("""\d{4,8}"""))) return@setOnClickListener showPinError(err, "Masukkan PIN 4–8 angka.")
            err.visibility = View.GONE
            val initial = first
            when {
                initial == null -> {
                    first = typed
                    pinPad.clear()
                    pinPad.setHint("Ulangi PIN untuk konfirmasi.")
                    pinPad.setLoading(false, "Simpan")
                }
                initial != typed -> {
                    first = null
                    pinPad.clear()
                    pinPad.setHint("")
                    pinPad.setLoading(false, "Lanjut")
                    showPinError(err, "PIN tidak sama. Ulangi dari awal.")
                }
                else -> lifecycleScope.launch { saveDmPinAndClose(pinPad, store, initial, dialog, this@MainActivity, onChanged, err) }
            }
        }
    }

    internal fun showDmPinForgotDialog() {
        DmDialogUi.showConfirm(
            this,
            iconRes = R.drawable.ic_lock_outline,
            title = "Lupa PIN?",
            message = "Demi keamanan, PIN tidak dapat dipulihkan. Keluar dari akun untuk mengatur PIN baru.",
            confirmText = "Keluar akun",
            destructive = true,
        ) {
            lifecycleScope.launch {
                authViewModel.store.clearDmPin()
                authViewModel.logout()
            }
        }
    }

    internal fun showLocationDialog() {
        val page = PocPage(this, R.layout.dialog_lokasi)
        val scope = CoroutineScope(lifecycleScope.coroutineContext + Job(lifecycleScope.coroutineContext[Job]))
        page.setOnDismissListener { scope.cancel() }
        val provinces = Ref.ObjectRef<List<LocationProvinceOption>>().apply { element = emptyList() }
        val spProvince = page.findViewById<Spinner>(R.id.locProvince)
        val spCity = page.findViewById<Spinner>(R.id.locCity)
        val save = page.findViewById<TextView>(R.id.locSave)
        val error = page.findViewById<TextView>(R.id.locError)
        val detected = page.findViewById<TextView>(R.id.locDetected)
        val rbManual = page.findViewById<RadioButton>(R.id.locManual)
        val rbReal = page.findViewById<RadioButton>(R.id.locReal)
        val manualPanel = page.findViewById<View>(R.id.locManualPanel)
        val applyModeUi = { manual: RadioButton, panel: View, det: TextView ->
            panel.visibility = if (manual.isChecked) View.VISIBLE else View.GONE
            det.visibility = if (manual.isChecked) View.GONE else View.VISIBLE
            if (!manual.isChecked) authViewModel.detectLocation()
        }
        page.findViewById<RadioGroup>(R.id.locMode).setOnCheckedChangeListener { _, _ -> applyModeUi(rbManual, manualPanel, detected) }
        page.findViewById<View>(R.id.locCancel).setOnClickListener { page.dismiss() }
        save.setOnClickListener {
            error.visibility = View.GONE
            val manual = rbManual.isChecked
            authViewModel.saveLocationPrivacy(
                if (manual) "manual" else UserDataStore.LOCATION_MODE_REAL,
                if (manual) spProvince.selectedItem?.toString().orEmpty() else "",
                if (manual) spCity.selectedItem?.toString().orEmpty() else "",
            )
        }
        scope.observeLocationDialog(
            this, provinces, spProvince, spCity, save, Ref.BooleanRef(), page, error, detected,
            Ref.BooleanRef(), rbManual, rbReal, manualPanel, applyModeUi,
        )
        page.show()
    }

    internal fun showLocationDialogSpinnerAdapter(items: List<String>): SpinnerAdapter =
        ArrayAdapter(this, R.layout.spinner_item_dark, items)

    internal fun showLocationDialogBindCities(provinces: Ref.ObjectRef<List<LocationProvinceOption>>, spCity: Spinner, position: Int) {
        spCity.adapter = showLocationDialogSpinnerAdapter(provinces.element.getOrNull(position)?.cities.orEmpty())
    }

    // ---- profile, announcements, banners, pages and updates ----
    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {}

    internal fun showUpdateRequiredDialog(message: String) {}

    internal fun maybeShowNextPublicAnnouncement() {}

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----

        // ---- radio home: channel info and list ----

        // ---- people around the radio ----

        // ---- settings ----
        /** Shows the open-app row only while the hardware key is on and is not a volume key. */
        internal fun refreshHwOpenAppUi(
            hwPtt: SwitchCompat,
            selectedHwKeycode: Ref.IntRef,
            hwOpenApp: View,
            hwOpenAppDivider: View,
            hwOpenAppSwitch: SwitchCompat,
        ) {
            val code = selectedHwKeycode.element
            val show = hwPtt.isChecked && code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
            hwOpenApp.visibility = if (show) View.VISIBLE else View.GONE
            hwOpenAppDivider.visibility = hwOpenApp.visibility
            hwOpenAppSwitch.isEnabled = show
        }

        /** The mic level at which VOX sends, for a sensitivity 0..1: the engine's own formula. */
        internal fun voxThresholdOf(sensitivity: Float): Float = PttManager.voxThresholdFromSensitivity(sensitivity)

        // ---- channel administration ----
    }
}
