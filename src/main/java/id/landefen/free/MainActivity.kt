/*
 * Runs the launcher's radio home and every dialog reached from it: sign-in and registration, PTT
 * controls and the status line, the channel list and administration, member sheets, settings, the
 * DM PIN, location, profile, announcements, banners and update prompts. onCreate creates the two
 * view models that hold the state, then wires the home. Collectors such as LatencyCollector call
 * back into the update methods here, which redraw from the view models' current values. Most
 * dialogs come from showPocDialog, whose scope is cancelled on dismiss. Values that a dialog's
 * listeners and helpers share travel in Ref holders, so every party reads the same state.
 */
package id.landefen.free

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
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
import com.google.android.material.textfield.TextInputLayout
import id.landefen.free.data.AnnouncementDialog
import id.landefen.free.data.AuthState
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelInfo
import id.landefen.free.data.ChannelKeyRequest
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.DisplayTextSanitizer
import id.landefen.free.data.DmPinCheck
import id.landefen.free.data.InAppUpdateManager
import id.landefen.free.data.ModerationCapability
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PrivateConversationInvite
import id.landefen.free.data.PttBindingPolicy
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.consumePublicAnnouncement
import id.landefen.free.data.locationOnceOrNull
import id.landefen.free.net.AdminChannel
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.ApiResult
import id.landefen.free.net.ChannelMemberEntry
import id.landefen.free.net.DeviceLoginCandidate
import id.landefen.free.net.ExtraMenuItem
import id.landefen.free.net.InternationalCityOption
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.RakomApi
import id.landefen.free.net.fetchAppMenuConfig
import id.landefen.free.net.getBanners
import id.landefen.free.net.searchInternationalCities
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The launcher screen: the radio home.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Both view models come from ViewModelProvider in onCreate, so they outlive configuration
     * changes. Because they are lateinit, reading either before onCreate assigns it throws.
     */
    internal lateinit var authViewModel: AuthViewModel
    internal lateinit var pttViewModel: PttViewModel

    // ---- sign-in and account entry: state ----
    internal var loginDialog: AlertDialog? = null
    /**
     * The sign-in button of the open login dialog. It is cleared together with loginDialog when
     * that dialog is dismissed.
     */
    internal var loginButton: TextView? = null
    internal var verifyEmailDialog: AlertDialog? = null
    /**
     * Set by LocationRequiredCollector the first time the location is not required, so the radio
     * auto-start runs at most once per activity instance.
     */
    internal var startupAutoStartHandled = false
    /** The email the next login dialog is filled with. */
    internal var pendingEmail: String? = null
    /**
     * Kept so showForcedLocationDialog can refuse to open a second copy while one is showing.
     */
    internal var forcedLocationDialog: AlertDialog? = null
    /**
     * Holds the verify dialog's resend countdown. startResendCountdown replaces the timer in it,
     * and dismissing the verify dialog cancels it.
     */
    internal val verifyResendTimer = Ref.ObjectRef<CountDownTimer?>()

    // ---- radio home: state ----
    /** The user wants the radio on. */
    internal var powerIntent = false
    /**
     * True between asking for permissions and receiving the answer. onRequestPermissionsResult
     * retries startRadio only while it is set, and powerOff clears it.
     */
    internal var pendingRadioStart = false
    /**
     * Whether the radio link is up. It is read by updatePttButton and applyLatency, and startRadio
     * passes it to applyRadioState.
     */
    internal var connected = false
    /**
     * The current channel number. The switch dialog and the channel list compare against it, so
     * picking the current channel never sends a switch.
     */
    internal var channel = 1
    /** The users panel is open. */
    internal var showUsers = false
    /**
     * The channel's members as last received. The users panel, role badge, header speaker, poke
     * rows and last-speaker names all look members up here by user id.
     */
    internal var members: List<ChannelMember> = emptyList()
    /**
     * When set, dispatchKeyEvent offers every key to PttHardwareBridge before anything else sees
     * it.
     */
    internal var hwPttEnabledValue = false
    /**
     * The members and private-member ids the users panel was last built from. populateUserList
     * skips the rebuild when the new pair equals it, and setUsersShown empties it to force a
     * rebuild.
     */
    internal var lastUserListSig: List<Any?> = emptyList()
    /**
     * The channel whose last speakers frontLastPttNames lists. updateFrontLastPtt reads that
     * channel's entry in lastSpeakers for names not found in members.
     */
    internal var frontLastPttChannel = 0
    /** User ids of the channel's last speakers; [updateFrontLastPtt] shows their names. */
    internal var frontLastPttNames: List<Int> = emptyList()
    /**
     * The last reaction toast; showReactionToast cancels it before showing the next, so rapid
     * reactions replace each other instead of queuing.
     */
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
    /**
     * Copied from the stored setting. In toggle mode a touch-down on PTT toggles talking and the
     * release is ignored.
     */
    internal var pttToggleMode = false
    /**
     * The pending debounced rebuild of the users panel; each new request cancels the previous one.
     */
    internal var userListJob: Job? = null
    /**
     * The open channel-key prompt. A new key request dismisses it, so only one prompt is ever on
     * screen.
     */
    internal var keyDialog: AlertDialog? = null

    // ---- people around the radio: state ----
    internal lateinit var pocFriendRequests: View

    // ---- profile, announcements, banners, pages and updates: state ----
    internal var profileDialog: AlertDialog? = null
    /** Announcements shown since this screen opened; public ones come one dialog at a time. */
    internal val shownAnnouncementIds = mutableSetOf<Long>()
    /**
     * True while a public announcement dialog is open, so maybeShowNextPublicAnnouncement shows
     * them strictly one after another.
     */
    internal var publicAnnouncementOpen = false
    /**
     * Id of the server announcement dialog now on screen, so a repeated emit of the same
     * announcement does not open it twice.
     */
    internal var serverAnnouncementOpen: Long? = null
    /**
     * Created in startProfileAndUpdates and unregistered by the lifecycle observer there when the
     * activity is destroyed.
     */
    internal var inAppUpdate: InAppUpdateManager? = null
    /**
     * Guards showUpdateReadyDialog so the ready prompt appears only once per activity.
     */
    internal var updateReadyShown = false
    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity is started. A cancelled pick returns a null uri and does nothing.
     */
    internal val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::uploadAvatarFrom) }
    /** The channel whose profile dialog asked [channelLogoPicker] for a logo. */
    internal var channelLogoNumber = 0
    /**
     * Works like avatarPicker, but the picked image is uploaded as the logo of channelLogoNumber,
     * which the caller sets just before launching.
     */
    internal val channelLogoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::uploadChannelLogoFrom) }
    /**
     * The launcher handed to InAppUpdateManager for the update flow; its result is ignored here.
     */
    internal val updateFlowLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}

    /**
     * Order matters here. The view models must exist before initRadioHome wires listeners that
     * read them, and initRadioHome assigns the lateinit views that setToggleChecked and the update
     * methods touch when collectors fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        setContentView(R.layout.activity_main)
        PocScreen.attach(this)
        authViewModel = ViewModelProvider(this)[AuthViewModel::class.java]
        pttViewModel = ViewModelProvider(this)[PttViewModel::class.java]
        initRadioHome()
        lifecycleScope.observeAuthScope(this)
        bindPeopleAroundRadio()
        findViewById<View>(R.id.btnSettings).setOnClickListener { showSettingsDialog() }
        startProfileAndUpdates()
    }

    // ---- sign-in and account entry ----
    /** Shows the login dialog, filled with [pendingEmail]; when it is already open only the email is filled. */
    internal fun showLoginDialog() {
        // An open dialog is reused: only a pending email is copied into it and consumed, so a
        // second call never stacks another login dialog.
        loginDialog?.takeIf { it.isShowing }?.let { d ->
            pendingEmail?.let { d.findViewById<EditText>(R.id.loginEmail)?.setText(it) }
            pendingEmail = null
            return
        }
        val v = layoutInflater.inflate(R.layout.dialog_login, null)
        val email = v.findViewById<EditText>(R.id.loginEmail)
        val pass = v.findViewById<EditText>(R.id.loginPass)
        val error = v.findViewById<TextView>(R.id.loginError)
        val btn = v.findViewById<TextView>(R.id.btnLogin)
        val btnContinue = v.findViewById<TextView>(R.id.btnContinueEmail)
        val emailError = v.findViewById<TextView>(R.id.loginEmailError)
        pendingEmail?.let { email.setText(it) }
        // Consumed here so a later dialog does not prefill the same address again.
        pendingEmail = null
        // Not cancelable, so back and outside taps cannot close it; it closes only when code
        // dismisses it.
        val dlg = PocAlertDialogBuilder(this).setView(v).setCancelable(false).create()
        // Both references are stored so showLoginEmailChecked, showDeviceLoginCandidate,
        // dismissGoogleProgress and showAppealDialog can reach the open dialog.
        loginDialog = dlg
        loginButton = btn
        // Empty fields are caught before any request. While the request runs, the button is
        // disabled and relabelled, and the authState collector below restores it on an error.
        btn.setOnClickListener {
            val e = email.text.toString().trim()
            val pw = pass.text.toString()
            when {
                e.isEmpty() -> showDialogError(error, "Email wajib diisi.")
                pw.isEmpty() -> showDialogError(error, "Kata sandi wajib diisi.")
                else -> {
                    error.visibility = View.GONE
                    btn.isEnabled = false
                    btn.text = "Memproses…"
                    authViewModel.login(e, pw)
                }
            }
        }
        // The email is checked first; the collector of the whole screen moves on to the password step.
        btnContinue.setOnClickListener {
            val e = email.text.toString().trim()
            // Returning the Unit of showDialogError from the click lambda ends the click right
            // after the message is shown.
            if (e.isEmpty()) return@setOnClickListener showDialogError(emailError, "Email wajib diisi.")
            emailError.visibility = View.GONE
            btnContinue.isEnabled = false
            btnContinue.text = "Memeriksa…"
            // The answer comes back through showLoginEmailChecked, which re-enables this button
            // and moves to the next step.
            authViewModel.checkEmail(e)
        }
        // Going back to the email step clears the typed password so it does not stay in the hidden
        // panel.
        v.findViewById<View>(R.id.btnBackFromPassword).setOnClickListener {
            pass.setText("")
            error.visibility = View.GONE
            v.findViewById<View>(R.id.panelPassword).visibility = View.GONE
            v.findViewById<View>(R.id.panelEmail).visibility = View.VISIBLE
        }
        // The chip signs in as the account bound to this device; showDeviceLoginCandidate sets its
        // text and hides its panel when there is none.
        v.findViewById<View>(R.id.loginEmailChip).setOnClickListener { authViewModel.loginWithDevice() }
        v.findViewById<View>(R.id.btnNumberLogin).setOnClickListener {
            DeviceCodeDialogs.showLogin(this, authViewModel, lifecycleScope)
        }
        v.findViewById<View>(R.id.btnForgotPassword).setOnClickListener {
            // The typed email is passed on to prefill the reset dialog.
            showForgotPasswordDialog(email.text.toString().trim())
        }
        v.findViewById<View>(R.id.btnLoginLink).setOnClickListener { showRegisterDialog() }
        // No sign-in service is configured unless its client id is set.
        v.findViewById<View>(R.id.btnGoogleLogin).visibility =
            if (ApiConfig.GOOGLE_WEB_CLIENT_ID.isEmpty()) View.GONE else View.VISIBLE
        // The collector of the whole screen only toasts an error; the dialog shows it and re-enables the button.
        val job = lifecycleScope.launch {
            // Runs only while this dialog is up, because the dismiss listener cancels the job. An
            // error is shown under whichever step panel is visible.
            authViewModel.authState.collect { st ->
                if (st is AuthState.Error) {
                    btn.isEnabled = true
                    btn.text = "Masuk"
                    btnContinue.isEnabled = true
                    btnContinue.text = "Lanjut"
                    val onEmailStep = v.findViewById<View>(R.id.panelEmail).visibility == View.VISIBLE
                    showDialogError(if (onEmailStep) emailError else error, st.message)
                }
            }
        }
        // The identity check keeps the dismissal of an older dialog from clearing the references
        // of a newer one.
        dlg.setOnDismissListener {
            job.cancel()
            if (loginDialog === dlg) {
                loginDialog = null
                loginButton = null
            }
        }
        dlg.show()
        // Runs after show because it finds its views through loginDialog; the current candidate
        // value is applied at once.
        showDeviceLoginCandidate(authViewModel.deviceLoginCandidate.value)
    }

    /** Moves the open login dialog on from the email check: to the password when [found], else tells that it has no account. */
    internal fun showLoginEmailChecked(found: Boolean) {
        // Returns quietly when no login dialog is open, for example when the check finishes after
        // the dialog was closed.
        val d = loginDialog ?: return
        // The continue button is restored in both outcomes, undoing the busy label set in
        // showLoginDialog.
        d.findViewById<TextView>(R.id.btnContinueEmail)?.apply { isEnabled = true; text = "Lanjut" }
        if (found) {
            d.findViewById<View>(R.id.panelEmail)?.visibility = View.GONE
            d.findViewById<View>(R.id.panelPassword)?.visibility = View.VISIBLE
        } else {
            d.findViewById<TextView>(R.id.loginEmailError)?.let { showDialogError(it, "Email belum terdaftar.") }
        }
    }

    /** Offers [candidate], the account this device is bound to, in the open login dialog. */
    internal fun showDeviceLoginCandidate(candidate: DeviceLoginCandidate?) {
        // Does nothing without an open dialog that contains the entry panel.
        val v = loginDialog?.findViewById<View>(R.id.panelEntry) ?: return
        v.visibility = if (candidate == null) View.GONE else View.VISIBLE
        // A null candidate sets null text on the chip, whose panel was just hidden.
        loginDialog?.findViewById<TextView>(R.id.loginEmailChip)?.text =
            candidate?.let { "Masuk sebagai ${it.name} (${it.code})" }
    }

    /**
     * Re-enables the sign-in service button of the open login dialog; it does nothing when no
     * dialog is open.
     */
    internal fun dismissGoogleProgress() {
        loginDialog?.findViewById<View>(R.id.btnGoogleLogin)?.isEnabled = true
    }

    /** The three steps of a password reset: OTP to the email, the OTP checked, the new password. */
    internal fun showForgotPasswordDialog(email: String) {
        val v = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val step1 = v.findViewById<LinearLayout>(R.id.forgotStep1)
        val step2 = v.findViewById<LinearLayout>(R.id.forgotStep2)
        val step3 = v.findViewById<LinearLayout>(R.id.forgotStep3)
        val subtitle = v.findViewById<TextView>(R.id.forgotSubtitle)
        val error = v.findViewById<TextView>(R.id.forgotError)
        val emailInput = v.findViewById<EditText>(R.id.forgotEmail)
        val otp = v.findViewById<EditText>(R.id.forgotOtp)
        val btnResend = v.findViewById<TextView>(R.id.btnResendOtp)
        emailInput.setText(email)
        // Cancelable, unlike the login dialog it is usually opened from.
        val dlg = PocAlertDialogBuilder(this).setView(v).create()
        // Holds the resend countdown that both send buttons share; it is cancelled when the dialog
        // is dismissed.
        val timer = Ref.ObjectRef<CountDownTimer?>()
        // Shared by the first send and the resend button. trigger is the button that was pressed,
        // and its label is saved so forgotPasswordSendOtp can restore it.
        val send = { trigger: TextView ->
            val e = emailInput.text.toString().trim()
            if (e.isEmpty()) {
                showDialogError(error, "Email wajib diisi.")
            } else {
                error.visibility = View.GONE
                val original = trigger.text
                trigger.isEnabled = false
                trigger.text = "Mengirim…"
                lifecycleScope.launch {
                    forgotPasswordSendOtp(e, trigger, original, step1, step2, subtitle, timer, btnResend, error)
                }
            }
        }
        v.findViewById<TextView>(R.id.btnSendOtp).let { b -> b.setOnClickListener { send(b) } }
        btnResend.setOnClickListener { send(btnResend) }
        v.findViewById<TextView>(R.id.btnVerifyOtp).let { b ->
            b.setOnClickListener {
                // The OTP is checked only for blank here; whether it is right is decided by the
                // verify request.
                if (otp.text.isBlank()) return@setOnClickListener showDialogError(error, "Masukkan kode OTP.")
                error.visibility = View.GONE
                b.isEnabled = false
                b.text = "Memeriksa…"
                lifecycleScope.launch {
                    forgotPasswordVerifyOtp(emailInput.text.toString().trim(), otp.text.toString(), b, step2, step3, subtitle, error)
                }
            }
        }
        v.findViewById<TextView>(R.id.btnResetPassword).let { b ->
            b.setOnClickListener {
                val pw = v.findViewById<EditText>(R.id.forgotNewPass).text.toString()
                // Only the equality of the two new-password fields is checked before the request.
                if (pw != v.findViewById<EditText>(R.id.forgotRePass).text.toString()) {
                    return@setOnClickListener showDialogError(error, "Kata sandi tidak sama.")
                }
                error.visibility = View.GONE
                b.isEnabled = false
                lifecycleScope.launch {
                    // The OTP still in its field goes along with the email and the new password.
                    forgotPasswordReset(emailInput.text.toString().trim(), otp.text.toString(), pw, b, false, dlg, error)
                }
            }
        }
        // Dismissing stops a running countdown so it does not keep writing to a closed dialog's
        // button.
        dlg.setOnDismissListener { timer.element?.cancel() }
        dlg.show()
    }

    /**
     * Sets the message and makes the view visible. Callers hide it again themselves when the next
     * attempt starts.
     */
    internal fun showDialogError(view: TextView, message: String) {
        view.text = message
        view.visibility = View.VISIBLE
    }

    /** Disables [button] for [seconds], showing the seconds left, then offers to send again. */
    internal fun startResendCountdown(timer: Ref.ObjectRef<CountDownTimer?>, button: TextView, seconds: Int) {
        // A running countdown is cancelled first, so pressing resend twice never leaves two timers
        // writing the same button.
        timer.element?.cancel()
        button.isEnabled = false
        button.visibility = View.VISIBLE
        // Ticks once a second for the given number of seconds; with 60 the first tick shows 60 and
        // the last shows 1.
        timer.element = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(left: Long) {
                // Rounds the remaining milliseconds up to whole seconds: left = 59,400 gives
                // (59,400 + 999) / 1000 = 60, and left = 1 gives 1 instead of 0.
                button.text = "Kirim ulang kode (${(left + 999) / 1000} dtk)"
            }

            override fun onFinish() {
                button.isEnabled = true
                button.text = "Kirim ulang kode"
            }
        }.start()
    }

    /** The register form; the account is created with the chosen location and then signed in. */
    internal fun showRegisterDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_register, null)
        val error2 = v.findViewById<TextView>(R.id.regError2)
        val btnRegister = v.findViewById<TextView>(R.id.btnRegister)
        val dlg = PocAlertDialogBuilder(this).setTitle("Daftar").setView(v).create()
        // Returns the location reader; it is called only after name, email and passwords pass.
        val location = bindLocationFields(v, dlg, error2, R.id.regCountry, R.id.regProvinceLabel, R.id.regProvince,
            R.id.regCityLabel, R.id.regCity, R.id.regForeignCityLayout, R.id.regForeignCity, R.id.regLocationHint,
            R.id.regUseCurrentLocation)
        // Each page's name in the terms line opens that page from the server.
        v.findViewById<TextView>(R.id.regTerms).apply {
            // The terms text from the layout is wrapped so each page name becomes a tappable span.
            // Setting LinkMovementMethod below is what lets taps reach those spans.
            text = SpannableString(text).apply {
                listOf("Syarat dan Ketentuan" to "terms", "Kebijakan Privasi" to "privacy").forEach { (label, key) ->
                    val start = indexOf(label)
                    setSpan(object : ClickableSpan() { override fun onClick(widget: View) = openPage(label, key) }, start, start + label.length, 0)
                }
            }
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Holds the job that watches authState for this registration, so dismissing the dialog can
        // cancel it.
        val jobRef = Ref.ObjectRef<Job?>()
        btnRegister.setOnClickListener {
            // Reads an EditText of the form by id each time it is called, so every check sees the
            // current text.
            val text = { id: Int -> v.findViewById<EditText>(id).text.toString() }
            val name = text(R.id.regName).trim()
            val email = text(R.id.regEmail).trim()
            when {
                name.isEmpty() -> showFormError(error2, "Nama wajib diisi.")
                email.isEmpty() -> showFormError(error2, "Email wajib diisi.")
                // The two password fields are compared only with each other here.
                text(R.id.regPass) != text(R.id.regRePass) -> showFormError(error2, "Kata sandi tidak sama.")
                else -> {
                    // A missing location shows its own message inside the reader and stops the
                    // click here.
                    val at = location() ?: return@setOnClickListener
                    error2.visibility = View.GONE
                    btnRegister.isEnabled = false
                    btnRegister.text = "Mendaftar…"
                    authViewModel.register(name, email, text(R.id.regPass), at.code, at.province, at.city, at.foreignCityId)
                    // Each attempt launches its own AuthStateWatcher. jobRef is overwritten with
                    // the newest job, which is the one dismissal cancels.
                    jobRef.element = lifecycleScope.launch { AuthStateWatcher(this@MainActivity, dlg, jobRef, error2, btnRegister).watch() }
                }
            }
        }
        dlg.setOnDismissListener { jobRef.element?.cancel() }
        dlg.show()
    }

    /** A location chosen in the register or forced-location dialog. */
    internal class LocationChoice(val code: String, val province: String, val city: String, val foreignCityId: Long?)

    /**
     * Binds the country, province and city pickers of [v] under [ids] (country, province label, province,
     * city label, city, foreign city layout, foreign city, hint or 0, use-current) and loads the provinces.
     * The returned function reads the choice, or shows in [error] what is missing and gives null.
     */
    internal fun bindLocationFields(v: View, dlg: AlertDialog, error: TextView, vararg ids: Int): () -> LocationChoice? {
        val spCountry = v.findViewById<Spinner>(ids[0])
        val spProvince = v.findViewById<Spinner>(ids[2])
        val spCity = v.findViewById<Spinner>(ids[4])
        val foreignCity = v.findViewById<AutoCompleteTextView>(ids[6])
        /**
         * Indonesia comes first, then every other ISO country ordered by CountryNameComparator. A
         * country's spinner position is its index in this list.
         */
        val codes = listOf("ID") + Locale.getISOCountries().filter { it != "ID" }.sortedWith(CountryNameComparator())
        /**
         * Shown names are each code's country name in Indonesian, kept parallel to codes by index.
         */
        spCountry.adapter = authSpinnerAdapter(codes.map { Locale("", it).getDisplayCountry(Locale("id", "ID")) })
        /**
         * Both pickers start with only their hint at position 0, so a real province or city is
         * always at position 1 or later.
         */
        spProvince.adapter = authSpinnerAdapter(listOf(PROVINCE_HINT))
        spCity.adapter = authSpinnerAdapter(listOf(CITY_HINT))
        /**
         * Filled by ProvinceLoader when the list arrives. The same holders are shared with the
         * city binder, the prefill and the reader below.
         */
        val provinces = Ref.ObjectRef<List<LocationProvinceOption>>().apply { element = emptyList() }
        val provinceNames = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        /**
         * The picker reads the selected country lazily, so its searches always use the country
         * chosen at that moment.
         */
        val picker = InternationalCityPicker(this, foreignCity) { selectedCountryCode(codes, spCountry) }
        /**
         * The current code starts as ID, matching the first spinner item. A hint slot of 0 gets a
         * throwaway TextView so the listener always has a view to write into.
         */
        spCountry.onItemSelectedListener = CountrySelectionListener(
            Ref.ObjectRef<String>().apply { element = "ID" }, picker, codes, spCountry, v.findViewById(ids[1]), spProvince,
            v.findViewById(ids[3]), spCity, v.findViewById(ids[5]), if (ids[7] != 0) v.findViewById(ids[7]) else TextView(this),
        )
        spProvince.onItemSelectedListener = SimpleItemSelectedListener {
            // Position p maps to province p - 1 because of the hint row; for example, picking row
            // 3 binds province index 2. The tag check skips rebinding when that province's cities
            // are already shown, since rebinding would reset the chosen city.
            if (it > 0 && spCity.tag != it - 1) bindCities(provinces, this, CITY_HINT, spCity, it - 1)
        }
        val useCurrent = v.findViewById<TextView>(ids[8])
        val prefill = PrefillCurrentLocation(useCurrent, this, dlg, error, spCountry, codes, provinceNames, spProvince, provinces, spCity, picker)
        useCurrent.setOnClickListener { prefill() }
        /**
         * Loaded in the background. Until it finishes, the province spinner holds only its hint,
         * so the reader below returns null for Indonesia.
         */
        lifecycleScope.launch { ProvinceLoader(provinces, provinceNames, this@MainActivity, PROVINCE_HINT, spProvince, CITY_HINT, spCity).load() }
        /**
         * The reader: Indonesia needs a province and a city past the hints; another country needs
         * a typed city, which carries its id only when it was picked from the suggestions.
         */
        return {
            val code = selectedCountryCode(codes, spCountry)
            val p = spProvince.selectedItemPosition
            when {
                code == "ID" && (p <= 0 || spCity.selectedItemPosition <= 0) -> null
                // The province name is read at p - 1 because of the hint row; the city is the
                // spinner's shown text.
                code == "ID" -> LocationChoice(code, provinceNames.element[p - 1], spCity.selectedItem.toString(), null)
                foreignCity.text.isBlank() -> null
                else -> LocationChoice(code, "", picker.selected?.name ?: foreignCity.text.toString().trim(), picker.selected?.id)
            } ?: null.also { showFormError(error, "Pilih provinsi dan kota.") }
        }
    }

    /**
     * The same layout serves both the closed spinner and its drop-down rows.
     */
    internal fun authSpinnerAdapter(items: List<String>) =
        ArrayAdapter(this, R.layout.spinner_item_auth, items).apply { setDropDownViewResource(R.layout.spinner_item_auth) }

    /** Looks up the cities of the chosen foreign country as the user types into [input]. */
    internal class InternationalCityPicker(
        private val activity: MainActivity,
        private val input: AutoCompleteTextView,
        private val countryCode: () -> String,
    ) {
        /**
         * The city picked from the suggestions. Any other edit of the text clears it, so a freely
         * typed name is sent without an id.
         */
        internal var selected: InternationalCityOption? = null
        /**
         * The pending search, cancelled by each new keystroke and by a change of country.
         */
        private var search: Job? = null

        init {
            // The adapter items are the InternationalCityOption values set by the search below, so
            // the cast holds.
            input.setOnItemClickListener { parent, _, position, _ ->
                selected = parent.getItemAtPosition(position) as InternationalCityOption
            }
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val query = s.toString()
                    // A text equal to the picked city's name keeps the selection and starts no
                    // search.
                    if (selected?.name == query) return
                    selected = null
                    search?.cancel()
                    search = activity.lifecycleScope.launch {
                        // Waits 300 ms first. A keystroke within that time cancels this job, so
                        // fast typing sends a single search for the last text.
                        delay(300)
                        // Runs on the IO dispatcher; the country code is read at the moment the
                        // search runs.
                        val r = withContext(Dispatchers.IO) { searchInternationalCities(countryCode(), query) }
                        // Failures and empty results leave the previous suggestions in place.
                        if (r is ApiResult.Success && r.data.isNotEmpty()) {
                            input.setAdapter(ArrayAdapter(activity, R.layout.spinner_item_auth, r.data))
                            // The list opens only while the field still has focus, so a late
                            // result does not pop up over another field.
                            if (input.hasFocus()) input.showDropDown()
                        }
                    }
                }
            })
        }

        /**
         * Called when the country changes, so a city of the old country neither stays selected nor
         * stays typed.
         */
        fun onCountryChanged() {
            search?.cancel()
            selected = null
            input.setText("")
        }
    }

    /** Asks for the code sent to the account's email; the entered code verifies it. */
    internal fun showVerifyDialog() {
        // A dialog already showing is not duplicated, and it keeps its state.
        if (verifyEmailDialog?.isShowing == true) return
        val v = layoutInflater.inflate(R.layout.dialog_verify_email, null)
        val progress = v.findViewById<View>(R.id.veProgress)
        val inputSection = v.findViewById<View>(R.id.veInputSection)
        val status = v.findViewById<TextView>(R.id.veStatus)
        val cooldown = v.findViewById<TextView>(R.id.veCooldown)
        val subtitle = v.findViewById<TextView>(R.id.veSubtitle)
        val sendBtn = v.findViewById<View>(R.id.veSendBtn)
        val email = v.findViewById<EditText>(R.id.veEmail)
        // Prefilled with the profile's email, or with the email waiting for verification when no
        // profile is loaded.
        email.setText(authViewModel.userProfile.value?.email ?: authViewModel.verifyOtpEmail.value)
        val dlg = PocAlertDialogBuilder(this).setView(v).create()
        // Stored so EmailVerifiedCollector can dismiss it when verification succeeds.
        verifyEmailDialog = dlg
        // The progress view replaces the form while sending. sendVerifyLink receives every view it
        // has to restore afterwards.
        val send = { address: String ->
            status.visibility = View.GONE
            inputSection.visibility = View.GONE
            progress.visibility = View.VISIBLE
            lifecycleScope.launch { sendVerifyLink(address, dlg, progress, inputSection, status, cooldown, subtitle, sendBtn, email) }
        }
        // Until a code is sent the field holds the email; then it takes the code, and its tag the address.
        sendBtn.setOnClickListener {
            val text = email.text.toString().trim()
            when {
                // An empty field gets the message for the current step: the email before a code is
                // sent, the code after.
                text.isEmpty() -> showDialogError(status, if (email.tag == null) "Email wajib diisi." else "Masukkan kode OTP.")
                email.tag == null -> send(text)
                else -> authViewModel.verifyEmailOtp(text)
            }
        }
        // The cooldown text doubles as the resend button. Before any code is sent its field tag is
        // null, so a tap does nothing.
        cooldown.setOnClickListener { (email.tag as? String)?.let { send(it) } }
        v.findViewById<View>(R.id.veClose).setOnClickListener { dlg.dismiss() }
        // Errors from authState are shown inline on the status line, but only while this dialog is
        // open.
        val job = lifecycleScope.launch {
            authViewModel.authState.collect { if (it is AuthState.Error) showDialogError(status, it.message) }
        }
        dlg.setOnDismissListener {
            job.cancel()
            verifyResendTimer.element?.cancel()
        }
        dlg.show()
    }

    /** The verify dialog once a code was sent: the field takes the code, and sending again waits a minute. */
    internal fun showVerifyDialogRender(
        activity: MainActivity, inputSection: View, progress: View, cooldown: TextView, subtitle: TextView,
        status: TextView, sendBtn: View, email: EditText,
    ) {
        // On a resend the tag already holds the address; on the first send the address is the text
        // still in the field.
        val address = email.tag as? String ?: email.text.toString().trim()
        progress.visibility = View.GONE
        status.visibility = View.GONE
        inputSection.visibility = View.VISIBLE
        subtitle.text = "Kode OTP telah dikirim ke $address. Periksa kotak masuk atau folder Spam, lalu masukkan kodenya."
        // Setting the tag switches the send button from sending to verifying in showVerifyDialog's
        // click handler.
        email.tag = address
        email.setText("")
        email.hint = "Kode OTP"
        // From here on the field accepts digits only.
        email.inputType = InputType.TYPE_CLASS_NUMBER
        (sendBtn as? TextView)?.text = "Verifikasi"
        // Uses the activity's shared holder, so dismissing the verify dialog can cancel this
        // countdown.
        activity.startResendCountdown(activity.verifyResendTimer, cooldown, 60)
    }

    /** Shows why the account is blocked and takes an appeal, signed with the password typed in the login dialog. */
    internal fun showAppealDialog(email: String, message: String, appealStatus: String) {
        val v = layoutInflater.inflate(R.layout.dialog_appeal, null)
        // A pending appeal only shows its status. The input and submit are hidden, so a second
        // appeal cannot be sent from here.
        val pending = appealStatus == "pending"
        v.findViewById<TextView>(R.id.appealMessage).text =
            if (pending) "$message\n\nBanding Anda sedang ditinjau admin." else message
        val input = v.findViewById<EditText>(R.id.appealInput)
        val submit = v.findViewById<View>(R.id.appealSubmit)
        input.visibility = if (pending) View.GONE else View.VISIBLE
        submit.visibility = input.visibility
        val dlg = PocAlertDialogBuilder(this).setView(v).create()
        submit.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                input.error = "Tulis alasan banding."
            } else {
                // The password comes from the login dialog's field, or is empty when that dialog
                // or field is gone. It is sent to submitAppeal together with the email.
                val password = loginDialog?.findViewById<EditText>(R.id.loginPass)?.text?.toString().orEmpty()
                authViewModel.submitAppeal(email, password, text)
                dlg.dismiss()
            }
        }
        v.findViewById<View>(R.id.appealCancel).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    /** Asks [name]'s account for the location the server still needs; the radio waits until it is saved. */
    internal fun showForcedLocationDialog(name: String) {
        if (forcedLocationDialog?.isShowing == true) return
        val v = layoutInflater.inflate(R.layout.dialog_forced_location, null)
        val error = v.findViewById<TextView>(R.id.forcedLocationError)
        val submit = v.findViewById<TextView>(R.id.forcedLocationSubmit)
        // Not cancelable and titled with the user's name. It closes only after the location is
        // saved and is no longer required.
        val dlg = PocAlertDialogBuilder(this).setTitle("Halo $name, lengkapi lokasi Anda").setView(v)
            .setCancelable(false).create()
        forcedLocationDialog = dlg
        // Hint slot 0, because this layout has no hint text.
        val location = bindLocationFields(v, dlg, error, R.id.forcedLocationCountry, R.id.forcedLocationProvinceLabel,
            R.id.forcedLocationProvince, R.id.forcedLocationCityLabel, R.id.forcedLocationCity,
            R.id.forcedLocationForeignCityLayout, R.id.forcedLocationForeignCity, 0, R.id.forcedLocationUseCurrent)
        submit.setOnClickListener {
            val at = location() ?: return@setOnClickListener
            submit.isEnabled = false
            error.visibility = View.GONE
            // Saved as a manual location with its province and city; a foreign choice sends an
            // empty province.
            authViewModel.saveLocationPrivacy("manual", at.province, at.city)
            lifecycleScope.launch {
                // Suspends until the save is no longer busy; the error state then tells success
                // from failure.
                authViewModel.locationPrivacyBusy.first { !it }
                val failed = authViewModel.locationPrivacyError.value
                submit.isEnabled = true
                if (failed != null) {
                    // The error is consumed after it is read, so it is not shown again on the next
                    // attempt.
                    authViewModel.consumeLocationPrivacyError()
                    showDialogError(error, failed)
                } else {
                    // The profile is refreshed before the check. The dialog stays open while
                    // locationRequired still reads true.
                    authViewModel.syncUserProfile()
                    if (!authViewModel.locationRequired.value) dlg.dismiss()
                }
            }
        }
        dlg.show()
    }

    /** Approves, from this signed-in device, a number code shown on another device. */
    internal fun showLinkDeviceDialog() = DeviceCodeDialogs.showApprove(this, authViewModel, lifecycleScope)

    /** Stops the radio and waits for it, then ends the session; the login dialog follows from loggedInUser. */
    internal fun logout() {
        lifecycleScope.launch {
            // The session ends only after the radio has stopped.
            stopPocRadioAndAwait()
            authViewModel.logout()
        }
    }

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
        // Starts unchecked with the listener attached, so the switch's first user tap reaches
        // startRadio.
        setToggleChecked(false)
        // Touches are consumed (true), so no click handling runs. In hold mode a touch-down
        // presses and an up or cancel releases, which means a finger dragged off the button still
        // stops talking.
        btnPtt.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (pttToggleMode) pttViewModel.toggleInstantTalk() else pttViewModel.pressTalk()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!pttToggleMode) pttViewModel.releaseTalk()
            }
            true
        }
        // Up and down move one channel each; a long press on either toggles scanning instead.
        findViewById<View>(R.id.btnChannelUp).setOnClickListener { pttViewModel.navigateChannel(1) }
        findViewById<View>(R.id.btnChannelDown).setOnClickListener { pttViewModel.navigateChannel(-1) }
        listOf(R.id.btnChannelUp, R.id.btnChannelDown).forEach {
            findViewById<View>(it).setOnLongClickListener { pttViewModel.toggleScan(); true }
        }
        // Tapping the channel group opens number entry with nothing typed.
        findViewById<View>(R.id.pocChannelGroup).setOnClickListener { showChannelSwitchDialog("") }
        channelLabel.setOnClickListener { showChannelInfoDialog() }
        findViewById<View>(R.id.btnChannelList).setOnClickListener { showChannelList() }
        findViewById<View>(R.id.pocUsers).setOnClickListener { setUsersShown(true) }
        findViewById<View>(R.id.subBack).setOnClickListener { setUsersShown(false) }
        // The status line only does something during a private conversation: a tap then offers to
        // leave it.
        radioStatus.setOnClickListener { if (pttViewModel.privateConversationActive.value) showLeavePrivateDialog() }
        findViewById<View>(R.id.speakerPanel).setOnClickListener {
            // Opens the sheet of the member who is speaking now, if that member is in the list.
            members.firstOrNull { it.id == pttViewModel.activeSpeaker.value }?.let { showSpeakerSheet(it) }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first closes the users panel; only when the panel is closed does it offer hide,
            // shut down or reconnect.
            override fun handleOnBackPressed() = if (showUsers) setUsersShown(false) else showBackDialog()
        })
        // Keeps pttToggleMode in step with the stored setting for as long as the activity lives.
        lifecycleScope.launch { UserDataStore(this@MainActivity).pttToggleMode.collect { pttToggleMode = it } }
        PocLauncherUi.prepare(window.decorView)
        observePttScope(this, lifecycleScope)
    }

    internal fun setToggleChecked(checked: Boolean) {
        // The listener is detached while the state is set, so code that changes the switch never
        // starts or stops the radio by itself.
        onlineToggle.setOnCheckedChangeListener(null)
        onlineToggle.isChecked = checked
        onlineToggle.setOnCheckedChangeListener { _, on ->
            if (on) {
                powerIntent = true
                startRadio()
            } else {
                // Switching off is only a request. The switch is put back on and the disconnect
                // dialog decides; its confirm calls powerOff, which unchecks the switch.
                setToggleChecked(true)
                showDisconnectDialog()
            }
        }
    }

    internal fun applyRadioState(on: Boolean) {
        // Off disables PTT and the channel keys and zeroes the count, level meter and latency; on
        // shows the member count.
        listOf(btnPtt, findViewById(R.id.btnChannelUp), findViewById<View>(R.id.btnChannelDown)).forEach { it.isEnabled = on }
        if (!on) {
            userCount.text = "0"
            vuMeter.progress = 0
            applyLatency(0)
        } else {
            userCount.text = members.size.toString()
        }
        // Both refreshes run in either case, so the button colour and the status line follow the
        // new state.
        updatePttButton(pttViewModel.transmitActive.value)
        updateTxStatus()
    }

    internal fun powerOff() {
        // Clears both the wish to run and any pending start before stopping, so a late permission
        // answer cannot restart the radio.
        powerIntent = false
        pendingRadioStart = false
        pttViewModel.stop()
        setToggleChecked(false)
        applyRadioState(false)
    }

    internal fun autoStartRadioIfEnabled() {
        lifecycleScope.launch {
            val store = UserDataStore(this@MainActivity)
            // All three must hold: the stored auto-start setting, a signed-in store, and every
            // radio permission already granted. This path never asks for permissions.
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
        // The first call with something missing asks and returns. The answer comes back through
        // onRequestPermissionsResult, which calls here again with pendingRadioStart set, so each
        // attempt asks only once.
        if (missing.isNotEmpty() && !pendingRadioStart) {
            pendingRadioStart = true
            requestPermissions(missing.toTypedArray(), REQUEST_RADIO_PERMISSIONS)
            return
        }
        pendingRadioStart = false
        // After asking, only the microphone decides; a refused location or notification permission
        // does not block the start.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            powerIntent = false
            setToggleChecked(false)
            Toast.makeText(this, "Izin mikrofon diperlukan untuk menyalakan radio.", Toast.LENGTH_LONG).show()
            return
        }
        // Starts on the view model's current channel; applyRadioState then reflects the connection
        // flag as it is at this moment.
        pttViewModel.start(pttViewModel.channel.value)
        applyRadioState(connected)
    }

    /**
     * This platform callback is still used because startRadio asks through requestPermissions
     * rather than a result launcher.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes, and answers that arrive after powerOff cleared the flag, are
        // ignored.
        if (requestCode == REQUEST_RADIO_PERMISSIONS && pendingRadioStart) startRadio()
    }

    internal fun showBackDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_poc_back, null)
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        // Hide keeps the activity and the radio running in the background.
        view.findViewById<View>(R.id.pocHide).setOnClickListener { dialog.dismiss(); moveTaskToBack(true) }
        view.findViewById<View>(R.id.pocShutdown).setOnClickListener {
            dialog.dismiss()
            powerIntent = false
            // The activity finishes only after the radio has stopped.
            lifecycleScope.launch { stopPocRadioAndAwait(); finish() }
        }
        view.findViewById<View>(R.id.pocReconnect).setOnClickListener {
            dialog.dismiss()
            // Reconnect stops the current session and starts a fresh one on the view model's
            // channel.
            pttViewModel.stop()
            powerIntent = true
            setToggleChecked(true)
            startRadio()
        }
        dialog.show()
        // Styling is applied after show, once the dialog's window exists.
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
        // With hardware PTT on, a key the bridge handles goes no further.
        if (hwPttEnabledValue && PttHardwareBridge.handleKeyEvent(event, inFront = true)) return true
        // KEYCODE_0 to KEYCODE_9 are consecutive, so the difference is the digit: KEYCODE_7 gives
        // 7, and any other key falls outside 0..9.
        val digit = event.keyCode - KeyEvent.KEYCODE_0
        // Only a key-down opens the dialog, and not while typing in a field or while a PocPage is
        // on screen.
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
        // The cursor is placed after the typed digit so further keys append to it.
        number.setSelection(typed.length)
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.cscOk).setOnClickListener {
            // Non-numbers, zero and negatives keep the dialog open; any positive number is sent as
            // typed.
            val ch = number.text.toString().toIntOrNull()
            if (ch != null && ch > 0) {
                dialog.dismiss()
                // Entering the current channel again only closes the dialog.
                if (ch != channel) pttViewModel.switchChannel(ch)
            }
        }
        view.findViewById<View>(R.id.cscCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    internal fun updatePttButton(transmitting: Boolean) {
        // Silenced or disconnected takes precedence over transmitting, so a silenced user never
        // sees the transmit colour.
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

    /** The status line: transmit, busy, receive, scan, barge, a private conversation, else the connection state. */
    internal fun updateTxStatus() {
        val speaker = pttViewModel.activeSpeaker.value
        val state = pttViewModel.connState.value
        val bargers = pttViewModel.bargers.value
        // The unverified tag shows only when the talk limit applies and the account is not
        // verified.
        val limited = pttViewModel.unverifiedTalkLimit.value && !authViewModel.isVerified.value
        val private = pttViewModel.privateConversationActive.value
        // The first matching case wins, so transmit hides busy and busy hides receive. Receive
        // means a speaker that is neither 0 nor this user.
        radioStatus.text = when {
            pttViewModel.transmitActive.value -> "TRANSMIT" + if (limited) " (BELUM VERIFIKASI)" else ""
            pttViewModel.channelBusy.value -> "BUSY"
            speaker != 0 && speaker != pttViewModel.selfUserId.value -> "RECEIVE"
            pttViewModel.scanning.value -> "SCAN"
            // Each barger is named, or shown as #id when no name is known. Example: ids 5 and 9
            // with a name known only for 5 show BARGE, then that name, then #9.
            bargers.isNotEmpty() -> "BARGE " + bargers.joinToString { pttViewModel.bargerNames.value[it] ?: "#$it" }
            state == PttConnectionState.CONNECTED && private -> "PRIVAT"
            state == PttConnectionState.CONNECTED && pttViewModel.channelGrace.value -> "CONNECTED (GRACE)"
            else -> state.name
        }
        // The private-conversation icon sits at the start of the line; passing 0 removes it.
        radioStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(if (private) R.drawable.ic_in_private else 0, 0, 0, 0)
        // The colour follows only the connection state, not the text chosen above.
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
            // Muting dims the icon and changes its accessibility description.
            alpha = if (muted) 0.3f else 1f
            contentDescription = if (muted) "Suara mati" else "Suara"
        }
    }

    internal fun updateBarge() {
        // Barge-protected channels get a [P] suffix on the title, and the status line is refreshed
        // with it.
        channelLabel.text = pttViewModel.channelTitle.value + if (pttViewModel.channelBargeProtected.value) " [P]" else ""
        updateTxStatus()
    }

    internal fun updateDeviceRoleBadge() {
        val self = pttViewModel.selfUserId.value
        val me = members.firstOrNull { it.id == self }
        // Order decides: moderator (by flag or the channel's moderator id) beats operator, then a
        // non-user channel role, then a non-user account role. When this user is missing from
        // members, no badge is shown.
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
        // A speaker counts only if present in members and not this user, so this user's own
        // transmission keeps the header on the profile.
        val speaker = members.firstOrNull { it.id == id }?.takeIf { id != 0 && id != pttViewModel.selfUserId.value }
        val profile = authViewModel.userProfile.value
        // The name falls back from speaker to profile name to the logged-in name, and to POC when
        // none of them is known.
        headerName.text = speaker?.name ?: profile?.name ?: authViewModel.loggedInUser.value ?: "POC"
        // The code shows -- when this user's code is blank.
        deviceId.text = speaker?.code ?: pttViewModel.userCode.value.ifBlank { "--" }
        AvatarLoader.load(findViewById(R.id.avatarImage), speaker?.avatarPath ?: profile?.avatarPath.orEmpty(), lifecycleScope)
        findViewById<View>(R.id.speakerPanel).setBackgroundColor(if (speaker != null) Color.rgb(0x1B, 0x3A, 0x1B) else Color.TRANSPARENT)
        updateTxStatus()
    }

    internal fun updateSpeakingIndicators() {
        val speaker = pttViewModel.activeSpeaker.value
        for (i in 0 until userListContainer.childCount) {
            val row = userListContainer.getChildAt(i)
            // Rows carry their member id as the tag. Speaker 0 means nobody is talking, so no row
            // lights up.
            val talking = row.tag == speaker && speaker != 0
            row.findViewById<View>(R.id.micIndicator)?.visibility = if (talking) View.VISIBLE else View.GONE
            row.setBackgroundColor(if (talking) Color.rgb(0x1B, 0x5E, 0x20) else Color.TRANSPARENT)
        }
    }

    internal fun setUsersShown(shown: Boolean) {
        showUsers = shown
        userPanel.visibility = if (shown) View.VISIBLE else View.GONE
        // The users panel and the home menu replace each other on screen.
        findViewById<View>(R.id.pocMenuScroll).visibility = if (shown) View.GONE else View.VISIBLE
        if (shown) {
            // Forgets the last signature so that opening the panel always rebuilds it.
            lastUserListSig = emptyList()
            populateUserListDebounced()
        }
    }

    internal fun populateUserListDebounced() {
        userListJob?.cancel()
        userListJob = lifecycleScope.launch {
            // Waits 150 ms, so a burst of member updates within that time ends in a single
            // rebuild.
            delay(150)
            populateUserList()
        }
    }

    /** Rebuilds the rows of [userListContainer] from [members], unless nothing they show changed. */
    internal fun populateUserList() {
        val private = pttViewModel.privateConversationMemberIds.value
        val sig = listOf(members, private)
        // When members and the private set are unchanged, only the speaking markers are refreshed
        // and no rows are re-inflated.
        if (sig == lastUserListSig) return updateSpeakingIndicators()
        lastUserListSig = sig
        userListContainer.removeAllViews()
        for (m in members) {
            val row = layoutInflater.inflate(R.layout.item_online_user, userListContainer, false)
            // updateSpeakingIndicators reads this tag to match the active speaker.
            row.tag = m.id
            row.findViewById<TextView>(R.id.userName).text = m.name
            row.findViewById<TextView>(R.id.userCode).text = m.code
            row.findViewById<TextView>(R.id.userLocation).text = m.location
            // Role text order: moderator, operator, silenced, then any non-user channel role in
            // capitals.
            val role = when {
                m.isModerator -> "MOD"
                m.isOperator -> "OP"
                m.isSilenced -> "DIBISUKAN"
                m.channelRole != "user" -> m.channelRole.uppercase()
                else -> ""
            }
            row.findViewById<TextView>(R.id.userRole).text = role
            // The overlay shows when either isSilent or isSilenced is set.
            row.findViewById<View>(R.id.imageViewMuteOverlay).visibility = if (m.isSilent || m.isSilenced) View.VISIBLE else View.GONE
            // A lock marks members who are in the private conversation.
            row.findViewById<View>(R.id.imageViewPrivateLock).visibility = if (m.id in private) View.VISIBLE else View.GONE
            AvatarLoader.load(row.findViewById(R.id.avatarImg), m.avatarPath, lifecycleScope, circular = true)
            row.setOnClickListener { showSpeakerActionSheet(m) }
            userListContainer.addView(row)
        }
        findViewById<TextView>(R.id.pocUsersTitle).text = "Pengguna (${members.size})"
        PocLauncherUi.prepare(userListContainer)
        PocResponsiveUi.prepare(userListContainer)
        updateSpeakingIndicators()
    }

    internal fun updateFrontLastPtt() {
        // Names come from the current members first, then from the recorded last speakers of
        // frontLastPttChannel, else #id. An empty id list clears the text.
        val known = pttViewModel.lastSpeakers.value[frontLastPttChannel].orEmpty()
        val names = frontLastPttNames.map { id ->
            members.firstOrNull { it.id == id }?.name ?: known.firstOrNull { it.userId == id }?.name ?: "#$id"
        }
        findViewById<TextView>(R.id.pocLastPtt).text = if (names.isEmpty()) "" else "Terakhir: " + names.joinToString(", ")
    }

    internal fun applyLatency(ms: Int) {
        // Zero or a negative value means there is no reading, shown as --.
        pingText.text = if (ms > 0) "$ms" else "--"
        // Example: 150 ms falls in 100..199 and gives 4 bars, 850 ms gives 1, and 0 gives none.
        val bars = when {
            ms <= 0 -> 0
            ms < 100 -> 5
            ms < 200 -> 4
            ms < 400 -> 3
            ms < 800 -> 2
            else -> 1
        }
        // Four or five bars take the first colour, two or three the second, and fewer the third.
        val color = if (bars >= 4) Color.rgb(0x34, 0xD3, 0x99) else if (bars >= 2) Color.rgb(0xFB, 0xBF, 0x24) else Color.rgb(0xF8, 0x71, 0x71)
        signalBars.setSignal(bars, color, connected)
    }

    internal fun showReactionToast(message: String) {
        // The previous toast is cancelled so only the latest reaction is shown.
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
        // These holders are shared by the render lambda, the search watcher and the collector, so
        // a tab change, a search or a new list always renders from the same state.
        val current = Ref.ObjectRef<List<ChannelInfo>>().apply { element = emptyList() }
        val tab = Ref.ObjectRef<String>().apply { element = TAB_UMUM }
        // The number of rows shown. showChannelListRender raises it to at least one page.
        val shown = Ref.IntRef()
        val density = resources.displayMetrics.density
        // A tab change resets paging and redraws from the last list received.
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
        // Two children: one collects channel lists into the page and the other runs
        // refreshChannelsList. Both end when the page is dismissed.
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
        bindChannelManage(view, dialog) // channel administration: manage entry
        dialog.show()
        val job = lifecycleScope.launch {
            // The channel number is captured as text when the dialog opens; the collectors fill
            // title, description, logo and last speakers as data arrives.
            launch { collectChannelInfo(this@MainActivity, dialog, title, channel.toString(), desc, logo, number, private, privateLabel) }
            launch { collectLastSpeakers(this@MainActivity, dialog, lastPtt) }
        }
        dialog.setOnDismissListener { job.cancel() }
        PocDialogUi.apply(dialog)
        pttViewModel.requestChannelsList()
    }

    internal fun showChannelKeyDialog(request: ChannelKeyRequest) {
        // A new key request replaces any prompt that is still open.
        keyDialog?.dismiss()
        val view = layoutInflater.inflate(R.layout.dialog_key, null)
        // Not cancelable: the user must submit or cancel, and cancel is reported to the view
        // model.
        val dialog = PocAlertDialogBuilder(this).setView(view).setCancelable(false).create()
        val input = view.findViewById<EditText>(R.id.keyInput)
        view.findViewById<TextView>(R.id.keyTitle).text = "Kunci Channel ${request.channel}"
        // A blank channel name falls back to the number; for channel 12 the message then starts
        // with Channel 12.
        view.findViewById<TextView>(R.id.keyMessage).text = "${request.channelName.ifBlank { "Channel ${request.channel}" }} memerlukan kunci."
        view.findViewById<View>(R.id.keySubmit).setOnClickListener {
            val key = input.text.toString().trim()
            // A blank key keeps the prompt open and sends nothing.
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
        // Not cancelable, so every invite ends in an accept or a decline sent with its room id.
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

    /** Invites [member] to this user's private conversation; with none running, one is started first with a typed key. */
    internal fun invitePrivate(member: ChannelMember) {
        // While a conversation is running the invite goes out at once, and no key is asked for.
        if (pttViewModel.privateConversationActive.value) return pttViewModel.invitePrivateConversation(member.id)
        showPocDialog(R.layout.dialog_key) { v, dlg, _ ->
            v.findViewById<TextView>(R.id.keyTitle).text = "Percakapan Privat"
            v.findViewById<TextView>(R.id.keyMessage).text = "Ketik kunci percakapan privat untuk mengajak ${member.name}."
            v.findViewById<View>(R.id.keyCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.keySubmit).setOnClickListener {
                dlg.dismiss()
                pttViewModel.startPrivateConversation(v.findViewById<EditText>(R.id.keyInput).text.toString())
                // The invite waits for the server's private_joined; a refused key is toasted instead.
                lifecycleScope.launch {
                    // Waits up to 10 seconds for the conversation to become active; on timeout no
                    // invite is sent.
                    withTimeoutOrNull(10_000) { pttViewModel.privateConversationActive.first { it } } ?: return@launch
                    pttViewModel.invitePrivateConversation(member.id)
                }
            }
        }
    }

    /** Offers leaving the private conversation; the home's status line shows it while it runs. */
    internal fun showLeavePrivateDialog() {
        DmDialogUi.showConfirm(this, R.drawable.ic_in_private, "Keluar dari percakapan privat?",
            "Anda kembali bicara di channel $channel.", "Keluar") { pttViewModel.leavePrivateConversation() }
    }

    // ---- people around the radio ----
    /** Shows the messages entry when direct messages are on and not hidden, dimmed offline, with the unread count. */
    internal fun applyMessageButtonState(connected: Boolean, unread: Int = pttViewModel.dmUnreadTotal.value) {
        // Shown only when direct messages are on and the user has not hidden the button.
        val shown = authViewModel.dmEnabled.value && !authViewModel.hideMessageButton.value
        // Capped for display: 120 unread gives 99+, and 7 gives 7.
        val count = if (unread > 99) "99+" else unread.toString()
        findViewById<TextView>(R.id.pocInbox).apply {
            visibility = if (shown) View.VISIBLE else View.GONE
            text = if (unread > 0) "Pesan ($count)" else "Pesan"
            // Offline only dims the entry; its click listener stays in place.
            alpha = if (connected) 1f else 0.5f
        }
        findViewById<View>(R.id.btnMessages).apply {
            // Only the minimal theme's home shows the button; the other one's layout hides it (PocResponsiveUi).
            visibility = if (shown && PocThemeUi.isMinimal(context)) View.VISIBLE else View.GONE
            alpha = if (connected) 1f else 0.5f
        }
        findViewById<TextView>(R.id.msgBadge).apply {
            // The badge appears only with unread messages, and only while the entry is shown.
            visibility = if (shown && unread > 0) View.VISIBLE else View.GONE
            text = count
        }
    }

    internal fun updatePokeBadge(pokes: List<PokeEntry>) {
        // Counts every poke, not every poker: two entries with counts 3 and 1 give 4.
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
                // Friend request counts are collected only while the screen is started.
                pttViewModel.friendRequestCount.collect(PocFriendRequestsCollector(this@MainActivity))
            }
        }
        // refreshFriendRequestCount runs each time the activity resumes and is cancelled when it
        // leaves the resumed state.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshFriendRequestCount() } }
    }

    /** Opens the DM inbox in [mode] (inbox, friends, requests or blocked) through the DM PIN gate. */
    internal fun openDmInbox(mode: String) {
        lifecycleScope.launch {
            // The inbox starts only from the gate's block, which is why it is told that the PIN
            // was verified.
            dmInboxPinGate(mode, UserDataStore(applicationContext)) {
                startActivity(
                    Intent(this@MainActivity, DmInboxActivity::class.java)
                        .putExtra(DmInboxActivity.EXTRA_MODE, mode)
                        .putExtra("self_verified", authViewModel.isVerified.value)
                        .putExtra("dm_pin_verified", true)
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
            // Each row shows the count and the relative time in the device's language, such as 3×
            // and then the time span.
            row.findViewById<TextView>(R.id.pokeCount).text =
                "${poke.count}× · ${DateUtils.getRelativeTimeSpanString(poke.lastAtMs)}"
            // Only pokers still among the channel's members get a tappable row, which opens their
            // sheet.
            pttViewModel.members.value.firstOrNull { it.id == poke.fromId }?.let { member ->
                row.setOnClickListener {
                    dialog.dismiss()
                    showSpeakerActionSheet(member)
                }
            }
            container.addView(row)
        }
        v.findViewById<View>(R.id.listClose).setOnClickListener { dialog.dismiss() }
        // Every way of closing, including back, clears the pokes.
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
        // act adds an action row and makes each action close the sheet after running. It returns
        // the row so a job can relabel or reveal it.
        fun act(icon: String, label: String, run: () -> Unit) = addActionIcon(actions, this, icon, label) {
            run()
            dialog.dismiss()
        }
        // Suspend blocks that showMemberSheet runs while the sheet is open; they update rows
        // created here.
        val jobs = mutableListOf<suspend () -> Unit>()
        // On one's own sheet the actions are the friends and requests lists, whose counts jobs
        // fill in, plus the moderator takeover when the capability allows it.
        if (member.id == pttViewModel.selfUserId.value) {
            val friends = act("👥", "Daftar Teman") { openDmInbox(DmInboxActivity.MODE_FRIENDS) }
            val requests = act("📨", "Daftar Permintaan") { openDmInbox(DmInboxActivity.MODE_REQUESTS) }
            if (cap.canTakeoverModerator) act("🛡", "Ambil Alih Moderator") { pttViewModel.takeoverModerator() }
            jobs += { friendsCountUpdate(dialog, friends) }
            jobs += { requestsCountUpdate(dialog, requests) }
        } else {
            // The row starts with the add-friend label. friendActionUpdate, run while the sheet is
            // open, receives this row.
            val friend = act("👤", "Tambahkan sebagai Teman") { lifecycleScope.launch { openFriendshipOrChat(member) } }
            // Hidden until the job that receives it reveals it.
            val poke = act("👆", "Colek") { pttViewModel.pokeUser(member.id) }.apply { visibility = View.GONE }
            act("🔒", "Ajak Bicara Privat") { invitePrivate(member) }
            // Operators get a revoke action. Anyone else gets assign only while the operator count
            // is below the maximum, so 3 of 3 hides it.
            if (cap.canAssignOp && member.isOperator) {
                act("⭐", "Cabut Operator") { pttViewModel.revokeOperator(member.id) }
            } else if (cap.canAssignOp && cap.opCount < cap.maxOp) {
                act("⭐", "Jadikan Operator") { pttViewModel.assignOperator(member.id) }
            }
            // Not offered to someone who is already moderator.
            if (cap.canSetModerator && !member.isModerator) act("🛡", "Jadikan Moderator") { pttViewModel.setModerator(member.id) }
            if (cap.canSilent) {
                // The label and the action both invert the member's current silence.
                act("🔇", if (member.isSilenced) "Izinkan Bicara" else "Bisukan") {
                    pttViewModel.setSilent(member.id, !member.isSilenced)
                }
            }
            if (cap.canFreezeReaction) {
                // The duration 10 matches the ten minutes named in the label.
                act("❄", "Bekukan Reaksi 10 Menit") { pttViewModel.freezeReaction(member.id, 10) }
                act("☀", "Cairkan Reaksi") { pttViewModel.unfreezeReaction(member.id) }
            }
            if (cap.canHangup) act("📴", "Putuskan") { pttViewModel.hangupUser(member.id) }
            if (cap.canBlock) {
                // Blocking asks for confirmation first; the sheet itself closes as soon as the
                // confirm dialog opens.
                act("⛔", "Blokir") {
                    DmDialogUi.showConfirm(this, R.drawable.ic_block_red, "Blokir ${member.name}?",
                        "${member.name} akan dikeluarkan dan tidak dapat masuk lagi.", "Blokir", destructive = true) {
                        pttViewModel.blockUser(member.id)
                    }
                }
            }
            // A hidden section header added before the membership row, for a job to reveal.
            val header = TextView(this).apply {
                text = "Keanggotaan Channel"
                visibility = View.GONE
            }
            actions.addView(header)
            // Plain channel users are offered Jadikan Warga with the warga_channel role; any other
            // role is offered Jadikan Staff with staff_channel.
            val warga = member.channelRole == "user"
            // The channel is read now, so the action targets the channel on which the sheet was
            // opened.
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
            // speakerCapacityCheck gets the membership row and its header to reveal, together with
            // !warga and the channel number.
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
        // Reactions appear only on another member's sheet, and only when the channel allows them.
        if (!self && pttViewModel.channelReactionsEnabled.value) {
            v.findViewById<View>(R.id.sheetReactionSection).visibility = View.VISIBLE
            // Each icon sends its own kind key along with the member's id and name.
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
        // One's own sheet gets no poke job.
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
        // One parent job holds the live status loop and every extra job, so dismissing cancels
        // them all together.
        val job = lifecycleScope.launch {
            launch {
                // The live status runs only while the activity is started, and restarts when it is
                // started again.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    speakerSheetLifecycleBlock({ null }, this@MainActivity, v.findViewById(ids[4]), v.findViewById(ids[5]),
                        v.findViewById(ids[6]), v.findViewById(ids[7]), v.findViewById(ids[8]), member.id, dialog, cap)
                }
            }
            // Each job is its own child, so one finishing does not stop the others.
            jobs.forEach { launch { it() } }
        }
        dialog.setOnDismissListener { job.cancel() }
    }

    /** Network, battery and app version of [member]; an absent member hides the icons. */
    internal fun applyMemberDeviceStatus(member: ChannelMember?, networkIcon: ImageView, batteryIcon: ImageView, versionView: TextView) {
        // An empty network type hides the icon; wifi gets its own icon and any other value gets
        // the signal bars.
        val network = member?.networkType.orEmpty()
        networkIcon.visibility = if (network.isEmpty()) View.GONE else View.VISIBLE
        if (network.isNotEmpty()) {
            networkIcon.setImageResource(if (network == "wifi") R.drawable.ic_wifi_indicator else R.drawable.ic_signal_bars)
        }
        // A missing member or battery reading becomes -1, which hides the icon.
        val battery = member?.batteryPercent ?: -1
        batteryIcon.visibility = if (battery < 0) View.GONE else View.VISIBLE
        batteryIcon.contentDescription = "Baterai $battery%"
        // Charging wins over level; otherwise 20% or less gives the low icon, so 15% and not
        // charging shows it.
        batteryIcon.setImageResource(
            when {
                member?.batteryCharging == true -> R.drawable.ic_battery_charging
                battery <= 20 -> R.drawable.ic_battery_amber
                else -> R.drawable.ic_battery_status
            }
        )
        // A blank or missing app version shows a dash.
        versionView.text = "Versi: ${member?.appVersion?.ifBlank { null } ?: "—"}"
    }

    /** The route a member's radio link takes: "ws" for the WebSocket, else a direct server's name. */
    internal fun formatRoute(route: String): String = when (route) {
        "" -> "Rute: —"
        "ws" -> "Rute: WebSocket"
        else -> "Rute: langsung ($route)"
    }

    /**
     * Maps the friendship status to the label of the sheet's friendship row; any other status,
     * including NONE, offers adding as a friend.
     */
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
        // The reason sent is the shown text at the selected position, so this list is both label
        // and value.
        val reasons = listOf("Spam", "Pelecehan", "Konten tidak pantas", "Penipuan", "Lainnya")
        val reason = v.findViewById<Spinner>(R.id.reportReason)
        reason.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, reasons)
        v.findViewById<View>(R.id.reportCancel).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.reportSubmit).setOnClickListener {
            val detail = v.findViewById<EditText>(R.id.reportDetail).text.toString().trim()
            // The detail is trimmed and may be empty.
            pttViewModel.reportUser(member.id, reasons[reason.selectedItemPosition], detail)
            dialog.dismiss()
        }
        dialog.show()
        PocDialogUi.apply(dialog)
    }

    // ---- settings, privacy, DM PIN and location ----
    /** A settings page: [showPocDialog] with its close button wired. */
    internal fun showSettingDialog(layout: Int, bind: (View, AlertDialog, CoroutineScope) -> Unit) =
        showPocDialog(layout) { v, dlg, scope ->
            v.findViewById<View>(R.id.setClose)?.setOnClickListener { dlg.dismiss() }
            bind(v, dlg, scope)
        }

    /** Shows [flow] on the switch [id]; only the user's taps reach [onChange]. */
    internal fun CoroutineScope.bindSwitch(root: View, id: Int, flow: Flow<Boolean>, onChange: (Boolean) -> Unit) {
        val sw = root.findViewById<CompoundButton>(id)
        // Collected in the caller's scope, so a dialog's switches stop following the flow when
        // that dialog closes.
        launch {
            flow.collect {
                sw.setOnCheckedChangeListener(null)
                sw.isChecked = it
                sw.setOnCheckedChangeListener { _, checked -> onChange(checked) }
            }
        }
    }

    internal fun showSettingsDialog() {
        showSettingDialog(R.layout.dialog_settings) { v, dlg, _ ->
            v.findViewById<View>(R.id.catUmum).setOnClickListener { showSettingsUmumDialog() }
            v.findViewById<View>(R.id.catAudio).setOnClickListener { showSettingsAudioDialog() }
            v.findViewById<View>(R.id.catPtt).setOnClickListener { showSettingsPttDialog() }
            // Choosing a theme closes settings first.
            v.findViewById<View>(R.id.pocTheme).setOnClickListener { dlg.dismiss(); PocThemeUi.choose(this) }
        }
    }

    internal fun showSettingsUmumDialog() {
        showSettingDialog(R.layout.dialog_settings_umum) { v, _, scope ->
            val store = authViewModel.store
            with(scope) {
                bindSwitch(v, R.id.setKeepScreen, authViewModel.keepScreenOn) { authViewModel.setKeepScreenOn(it) }
                bindSwitch(v, R.id.setKeepScreenWhileTalking, authViewModel.keepScreenOnWhileTalking) {
                    authViewModel.setKeepScreenOnWhileTalking(it)
                }
                // Stored writes run in the activity's scope, not the dialog's, so closing settings
                // right after a tap does not cancel the save.
                bindSwitch(v, R.id.setAutoStartRadio, store.autoStartRadio) { lifecycleScope.launch { store.setAutoStartRadio(it) } }
                bindSwitch(v, R.id.setDmNotifications, store.dmNotificationsEnabled) {
                    lifecycleScope.launch { store.setDmNotificationsEnabled(it) }
                }
            }
        }
    }

    internal fun showSettingsAudioDialog() {
        showSettingDialog(R.layout.dialog_settings_audio) { v, _, scope ->
            val store = authViewModel.store
            val gain = v.findViewById<SeekBar>(R.id.setMicGain)
            val gainVal = v.findViewById<TextView>(R.id.setMicGainVal)
            // The capture takes a gain of 1..5: the bar's 0..400 above 1.
            gain.setOnSeekBarChangeListener(SimpleSeekListener { p, fromUser ->
                gainVal.text = "%.1fx".format(1f + p / 100f)
                // Only user drags change the gain; progress 250 shows 3.5x and sets 3.5.
                if (fromUser) PttManager.setMicGain(1f + p / 100f)
            })
            // The reverse mapping: a gain of 2.0 sets progress 100. The listener then fires with
            // fromUser false and only relabels.
            gain.progress = ((PttManager.micGain - 1f) * 100).toInt()
            gainVal.text = "%.1fx".format(PttManager.micGain)
            v.findViewById<View>(R.id.setToneVolume).setOnClickListener { showToneVolumeDialog() }
            scope.bindSwitch(v, R.id.setConnectTone, store.connectToneEnabled) {
                // The engine flag changes at once; the stored value follows in the background.
                PttManager.connectToneEnabled = it
                lifecycleScope.launch { store.setConnectToneEnabled(it) }
            }
        }
    }

    internal fun showToneVolumeDialog() {
        showSettingDialog(R.layout.dialog_tone_volume) { v, _, scope ->
            val tones = assets.list("").orEmpty().filter { it.startsWith("ptt_tone_") }.sorted()
            // seek shows a 0..1 volume as a percentage, so 0.75 gives 75, and attaches the
            // listener built for its value label.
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
                    // A stored file that is no longer among the assets gives -1, which is coerced
                    // to the first tone. Passing false selects without animating.
                    setSelection(tones.indexOf(current).coerceAtLeast(0), false)
                    onItemSelectedListener = listener
                }
            val me = spinner(R.id.tvMeToneSpinner, PttManager.meEndToneFile, MeEndToneListener(this, tones))
            val remote = spinner(R.id.tvRemoteToneSpinner, PttManager.remoteEndToneFile, RemoteEndToneListener(this, tones))
            val intro = spinner(R.id.tvIntroToneSpinner, PttManager.pttIntroFile, PttIntroToneListener(this, tones))
            // Previews read the chosen file and the volume at tap time, so the current picks are
            // heard.
            fun preview(id: Int, file: () -> String, volume: () -> Float) =
                v.findViewById<View>(id).setOnClickListener { pttViewModel.playTonePreview(file(), volume()) }
            preview(R.id.tvMeTonePreview, { tones[me.selectedItemPosition] }) { PttManager.meEndToneVolume }
            preview(R.id.tvRemoteTonePreview, { tones[remote.selectedItemPosition] }) { PttManager.remoteEndToneVolume }
            preview(R.id.tvIntroTonePreview, { tones[intro.selectedItemPosition] }) { PttManager.startToneVolume }
            // Headset previews use fixed files at the headset volume.
            preview(R.id.tvHeadsetStartPreview, { "start_ptt_bt.mp3" }) { PttManager.headsetPttToneVolume }
            preview(R.id.tvHeadsetEndPreview, { "end_ptt_bt.mp3" }) { PttManager.headsetPttToneVolume }
            val store = authViewModel.store
            with(scope) {
                bindSwitch(v, R.id.tvIntroEnabled, store.pttIntroEnabled) { authViewModel.savePttIntroEnabled(it) }
                bindSwitch(v, R.id.tvIntroSendRemote, store.pttIntroSendRemote) { authViewModel.savePttIntroSendRemote(it) }
            }
        }
    }

    internal fun showSettingsPttDialog() {
        showSettingDialog(R.layout.dialog_settings_ptt) { v, _, scope ->
            val hwPtt = v.findViewById<SwitchCompat>(R.id.setHwPtt)
            val hwBind = v.findViewById<View>(R.id.setHwBind)
            val hwBindDivider = v.findViewById<View>(R.id.setHwBindDivider)
            val hwOpenApp = v.findViewById<View>(R.id.setHwOpenApp)
            val hwOpenAppDivider = v.findViewById<View>(R.id.setHwOpenAppDivider)
            val hwOpenAppSwitch = v.findViewById<SwitchCompat>(R.id.setHwOpenAppSwitch)
            // The current hardware key, written by collectHwKeycode and shared with the collectors
            // that decide whether the open-app row shows.
            val keycode = Ref.IntRef()
            // The sensitivity in 0..1, shared by the level and sensitivity collectors and starting
            // from the current value.
            val sens01 = Ref.FloatRef().apply { element = authViewModel.voxSensitivity.value }
            val voxSens = v.findViewById<SeekBar>(R.id.setVoxSens)
            val voxSensVal = v.findViewById<TextView>(R.id.setVoxSensVal)
            val voxHang = v.findViewById<SeekBar>(R.id.setVoxHang)
            val voxHangVal = v.findViewById<TextView>(R.id.setVoxHangVal)
            val store = authViewModel.store
            with(scope) {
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
                // The VOX details are shown only while VOX is on.
                launch { store.voxEnabled.collect { v.findViewById<View>(R.id.setVoxDetails).visibility = if (it) View.VISIBLE else View.GONE } }
                bindSwitch(v, R.id.setToggleMode, store.pttToggleMode) {
                    // The bridge switches mode at once; the store is written in the background.
                    PttHardwareBridge.setToggleMode(it)
                    lifecycleScope.launch { store.setPttToggleMode(it) }
                }
                bindSwitch(v, R.id.setHidePtt, authViewModel.hidePttButton) { authViewModel.setHidePttButton(it) }
            }
            // Writes only when the tap differs from the stored value, so collectors that set the
            // switch do not echo back into a save.
            hwPtt.setOnCheckedChangeListener { _, on -> if (on != authViewModel.hwPttEnabled.value) authViewModel.setHwPttEnabled(on) }
            // A disabled switch, as when the open-app row is hidden, never writes.
            hwOpenAppSwitch.setOnCheckedChangeListener { b, on ->
                if (b.isEnabled && on != authViewModel.hwPttOpenApp.value) authViewModel.setHwPttOpenApp(on)
            }
            hwBind.setOnClickListener { showBindKeyDialog() }
            // The sensitivity progress p is sent as p / 100, so 40 sends 0.4.
            voxSens.setOnSeekBarChangeListener(SimpleSeekListener { p, fromUser ->
                if (fromUser) authViewModel.setVoxSensitivity(p / 100f)
            })
            // The hang time is sent as the bar's progress, unchanged, in milliseconds.
            voxHang.setOnSeekBarChangeListener(SimpleSeekListener { p, fromUser ->
                if (fromUser) authViewModel.setVoxHangMs(p)
            })
        }
    }

    /** Binds the next key pressed as the hardware PTT key. */
    internal fun showBindKeyDialog() {
        showSettingDialog(R.layout.dialog_bind_key) { v, dlg, _ ->
            val startedAt = SystemClock.uptimeMillis()
            v.findViewById<View>(R.id.bindCancel).setOnClickListener { dlg.dismiss() }
            // Every key reaches this listener. PttBindingPolicy gets the action, repeat count,
            // press time, the dialog's start time and whether the key is back, home or power.
            dlg.setOnKeyListener { _, keyCode, event ->
                val reserved = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER
                // A refused key returns false, so the dialog handles it as usual.
                if (!PttBindingPolicy.accepts(event.action, event.repeatCount, event.downTime, startedAt, reserved)) return@setOnKeyListener false
                authViewModel.setHwPttKeycode(keyCode)
                dlg.dismiss()
                true
            }
        }
    }

    internal fun setActionSubtitle(row: View, text: String) {
        row.findViewById<TextView>(R.id.actionSubtitle).apply {
            this.text = text
            // Empty text hides the subtitle line.
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    internal fun showPrivacyDialog() {
        showSettingDialog(R.layout.dialog_privacy) { v, dlg, scope ->
            val syncingDm = Ref.BooleanRef()
            // The listeners below skip writes while these flags are set; the flags are handed to
            // bindPrivacyDialogBindings together with their switches.
            val syncingHide = Ref.BooleanRef()
            val switchDm = v.findViewById<SwitchCompat>(R.id.pvDmSwitch)
            val switchHide = v.findViewById<SwitchCompat>(R.id.pvHideMessageIconSwitch)
            val rowLocation = v.findViewById<View>(R.id.pvRowLocation)
            val rowLock = v.findViewById<View>(R.id.pvRowMessageLock)
            rowLocation.findViewById<TextView>(R.id.actionTitle).text = "Lokasi"
            rowLock.findViewById<TextView>(R.id.actionTitle).text = "Kunci pesan"
            v.findViewById<View>(R.id.pvBack).setOnClickListener { dlg.dismiss() }
            scope.bindPrivacyDialogBindings(this, syncingDm, switchDm, rowLocation, syncingHide, switchHide)
            // The PIN row's status is loaded when the page opens, and again after the PIN settings
            // report a change.
            lifecycleScope.launch { refreshDmPinStatus(rowLock) }
            switchDm.setOnCheckedChangeListener { _, on -> if (!syncingDm.element) authViewModel.setDmEnabled(on) }
            switchHide.setOnCheckedChangeListener { _, on -> if (!syncingHide.element) authViewModel.setHideMessageButton(on) }
            rowLocation.setOnClickListener { showLocationDialog() }
            rowLock.setOnClickListener {
                // The callback refreshes the row once showDmPinSettings calls it.
                lifecycleScope.launch { showDmPinSettings(this@MainActivity, authViewModel.store) { lifecycleScope.launch { refreshDmPinStatus(rowLock) } } }
            }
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
        // forceEntry means back and outside taps cannot close the dialog.
        dialog.setCancelable(!forceEntry)
        view.findViewById<TextView>(R.id.pinDialogForgot).apply {
            visibility = View.VISIBLE
            // The forgot link closes this prompt first, then offers the logout flow.
            setOnClickListener { dialog.dismiss(); showDmPinForgotDialog() }
        }
        view.findViewById<View>(R.id.pinDialogSubmit).setOnClickListener {
            val typed = pinPad.pin()
            // Four to eight digits only, so 123 and 12a4 are refused before any check.
            if (!typed.matches(Regex("""\d{4,8}"""))) return@setOnClickListener showPinError(err, "Masukkan PIN 4–8 angka.")
            err.visibility = View.GONE
            pinPad.setLoading(true, submit)
            lifecycleScope.launch {
                when (val result = store.verifyDmPin(typed)) {
                    // With no PIN configured, the caller gets through just as with a correct PIN.
                    DmPinCheck.Success, DmPinCheck.NotConfigured -> { dialog.dismiss(); after() }
                    is DmPinCheck.Locked -> {
                        pinPad.setLoading(false, submit)
                        // A lockout reports its remaining seconds and keeps the typed PIN.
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
        // The forgot link is hidden by default; askForCurrentDmPin turns it on.
        view.findViewById<TextView>(R.id.pinDialogForgot).visibility = View.GONE
        val dialog = PocAlertDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.pinDialogCancel).setOnClickListener { dialog.dismiss() }
        // Shown before returning, so callers wire the submit button on a dialog that is already
        // visible.
        dialog.show()
        PocDialogUi.apply(dialog)
        return Triple(view, dialog, pinPad)
    }

    /** Asks for a new PIN twice, then saves it. */
    internal fun showDmPinEditor(store: UserDataStore, title: String?, onChanged: () -> Unit) {
        val (view, dialog, pinPad) = showDmPinDialog(title ?: "Atur PIN", "Buat PIN 4–8 angka untuk kotak masuk.", "Lanjut")
        val err = view.findViewById<TextView>(R.id.pinDialogError)
        // The first entry, kept between taps; null means the next valid entry starts over.
        var first: String? = null
        view.findViewById<View>(R.id.pinDialogSubmit).setOnClickListener {
            val typed = pinPad.pin()
            if (!typed.matches(Regex("""\d{4,8}"""))) return@setOnClickListener showPinError(err, "Masukkan PIN 4–8 angka.")
            err.visibility = View.GONE
            val initial = first
            when {
                // On the first valid entry, the PIN is stored and the pad is cleared for the
                // confirmation, with the button now labelled Simpan.
                initial == null -> {
                    first = typed
                    pinPad.clear()
                    pinPad.setHint("Ulangi PIN untuk konfirmasi.")
                    pinPad.setLoading(false, "Simpan")
                }
                // A mismatch, such as 1234 then 1243, discards both entries and restarts.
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
                // Clears the stored PIN first, then signs out, in that order.
                authViewModel.store.clearDmPin()
                authViewModel.logout()
            }
        }
    }

    internal fun showLocationDialog() {
        val page = PocPage(this, R.layout.dialog_lokasi)
        // A child of the activity's job, so it ends with the activity, or with the page through
        // the dismiss listener.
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
        // Manual shows the pickers. Real hides them, shows the detected place and starts detection
        // each time real is chosen.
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
            // Real mode sends an empty province and city. Manual sends the spinners' shown text,
            // or empty when nothing is selected.
            authViewModel.saveLocationPrivacy(
                if (manual) "manual" else UserDataStore.LOCATION_MODE_REAL,
                if (manual) spProvince.selectedItem?.toString().orEmpty() else "",
                if (manual) spCity.selectedItem?.toString().orEmpty() else "",
            )
        }
        // Two fresh BooleanRef flags go to observeLocationDialog, which also receives applyModeUi.
        scope.observeLocationDialog(
            this, provinces, spProvince, spCity, save, Ref.BooleanRef(), page, error, detected,
            Ref.BooleanRef(), rbManual, rbReal, manualPanel, applyModeUi,
        )
        page.show()
    }

    internal fun showLocationDialogSpinnerAdapter(items: List<String>): SpinnerAdapter =
        ArrayAdapter(this, R.layout.spinner_item_dark, items)

    internal fun showLocationDialogBindCities(provinces: Ref.ObjectRef<List<LocationProvinceOption>>, spCity: Spinner, position: Int) {
        // An index outside the province list leaves the city spinner empty.
        spCity.adapter = showLocationDialogSpinnerAdapter(provinces.element.getOrNull(position)?.cities.orEmpty())
    }

    // ---- profile, announcements, banners, pages and updates ----
    /** The profile from the home's avatar and name, the in-app update check, announcements, banners and the app menu. */
    internal fun startProfileAndUpdates() {
        // The avatar frame and the name both open the profile; missing views are skipped.
        listOf(R.id.avatarFrame, R.id.userName).forEach { findViewById<View>(it)?.setOnClickListener { showProfileDialog() } }
        // Checks for an update at once; the lambda is what the manager calls when a download is
        // ready.
        inAppUpdate = InAppUpdateManager(this, updateFlowLauncher) { showUpdateReadyDialog() }.also { it.checkForUpdate() }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) { inAppUpdate?.onResume() }
            override fun onDestroy(owner: LifecycleOwner) { inAppUpdate?.unregister() }
        })
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Null emits are ignored. Collection pauses while the activity is stopped, so
                // announcements wait until the screen is visible.
                pttViewModel.announcementDialog.collect { it?.let { a -> showServerAnnouncement(a) } }
            }
        }
        lifecycleScope.launch { loadBanners() }
        lifecycleScope.launch { addAppMenuItems() }
    }

    /** Inflates [layout] into a launcher-styled dialog; the scope given to [bind] ends when it is dismissed. */
    internal fun showPocDialog(
        layout: Int, cancelable: Boolean = true, onDismiss: () -> Unit = {},
        bind: (View, AlertDialog, CoroutineScope) -> Unit,
    ): AlertDialog = showPocDialog(layoutInflater.inflate(layout, null), cancelable, onDismiss, bind)

    internal fun showPocDialog(
        v: View, cancelable: Boolean = true, onDismiss: () -> Unit = {},
        bind: (View, AlertDialog, CoroutineScope) -> Unit,
    ): AlertDialog {
        val dlg = PocAlertDialogBuilder(this).setView(v).setCancelable(cancelable).create()
        // A SupervisorJob child of the activity's job: one failing coroutine does not cancel the
        // others, and everything stops with the activity or on dismiss.
        val scope = CoroutineScope(lifecycleScope.coroutineContext + SupervisorJob(lifecycleScope.coroutineContext[Job]))
        // The scope is cancelled before onDismiss runs.
        dlg.setOnDismissListener { scope.cancel(); onDismiss() }
        // bind runs before show, so the listeners are in place when the dialog appears;
        // PocDialogUi styles it afterwards.
        bind(v, dlg, scope)
        dlg.show()
        PocDialogUi.apply(dlg)
        return dlg
    }

    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {
        // With a confirm action, back and outside taps cannot dismiss the dialog, so the action is
        // reached only through its button.
        showPocDialog(R.layout.dialog_info, cancelable = onConfirm == null) { v, dlg, _ ->
            v.findViewById<ImageView>(R.id.infoIcon).apply { setImageResource(icon); setBackgroundResource(iconBg) }
            v.findViewById<TextView>(R.id.infoTitle).text = title
            v.findViewById<TextView>(R.id.infoMessage).text = msg
            v.findViewById<TextView>(R.id.infoPrimary).apply {
                text = confirm
                // The dialog closes before the action runs.
                setOnClickListener { dlg.dismiss(); onConfirm?.invoke() }
            }
        }
    }

    /** The server refuses this version: the store page is offered. */
    internal fun showUpdateRequiredDialog(message: String) {
        showInfoDialog(R.drawable.ic_system_update, R.drawable.circle_blue_soft, "Perbarui Aplikasi", message, "Perbarui") {
            // The market scheme opens the store app. If starting it throws, for example when no
            // app handles it, the store's web page is tried, and a second failure is ignored.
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
        // Picks the first announcement not yet shown on this screen; when none is left, the chain
        // ends.
        val item = authViewModel.publicAnnouncements.value.firstOrNull { it.id !in shownAnnouncementIds } ?: return
        // Marked as shown before the dialog opens, so it is never picked twice.
        shownAnnouncementIds += item.id
        publicAnnouncementOpen = true
        // Closing frees the slot, records the announcement as consumed in the view model's scope
        // rather than the activity's, and opens the next one.
        showMessageDialog(item.title, item.category, item.message) {
            publicAnnouncementOpen = false
            authViewModel.viewModelScope.launch { authViewModel.consumePublicAnnouncement(item) }
            maybeShowNextPublicAnnouncement()
        }
    }

    /**
     * The radio server's announcement; one already shown from the public list or in this device's seen list is only
     * marked seen. Closing it adds it to that list, which the start's public announcements are checked against.
     */
    internal suspend fun showServerAnnouncement(a: AnnouncementDialog) {
        // A second emit of the dialog that is already open is ignored.
        if (serverAnnouncementOpen == a.id) return
        val seen = a.id in authViewModel.store.getSeenPublicMessageIds()
        // add returns false when the id was already shown here, for example from the public list;
        // such an announcement is only consumed.
        if (seen || !shownAnnouncementIds.add(a.id)) return pttViewModel.consumeAnnouncementDialog()
        serverAnnouncementOpen = a.id
        showMessageDialog(a.title, a.category, a.message) {
            serverAnnouncementOpen = null
            pttViewModel.consumeAnnouncementDialog()
            // Recorded in the stored seen list, so later emits of the same id are consumed without
            // showing.
            authViewModel.viewModelScope.launch { authViewModel.store.addSeenPublicMessageId(a.id) }
        }
    }

    internal fun showMessageDialog(title: String, category: String, message: String, onClose: () -> Unit) {
        showPocDialog(R.layout.dialog_message, onDismiss = onClose) { v, dlg, _ ->
            v.findViewById<TextView>(R.id.msgDlgTitle).text = title
            // Known categories get Indonesian labels; any other category is shown in capitals.
            v.findViewById<TextView>(R.id.msgDlgCategory).text =
                when (category) { "announcement" -> "PENGUMUMAN"; "info" -> "INFO"; else -> category.uppercase() }
            // Plain text keeps its line breaks; HTML is shown as it is.
            val body = if ('<' in message) message else TextUtils.htmlEncode(message).replace("\n", "<br>")
            // The body, either escaped plain text or raw HTML, is wrapped by buildWebPageDoc;
            // plain A & B becomes A &amp; B. It is loaded with no base URL and as UTF-8.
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
            // load runs in the dialog's scope, so closing the page cancels the loading.
            scope.launch { load(titleView, v.findViewById(R.id.wpProgress), v.findViewById(R.id.wpWebView)) }
        }
    }

    /** A menu item of the server's app config: its own content, or an outside page. */
    internal fun openMenuItem(item: ExtraMenuItem) = showWebPageDialog(item.label) { title, progress, web ->
        if (item.type == "internal") {
            // Internal items are rendered from the server's content by id. Anything else is loaded
            // as a URL, with a client that drives the progress bar.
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
        // Fetched on the IO dispatcher and ordered by sortOrder.
        val items = withContext(Dispatchers.IO) { fetchAppMenuConfig() }.extraMenus.sortedBy { it.sortOrder }
        // Without the settings item, or without a ViewGroup parent, no items are added.
        val anchor = findViewById<TextView>(R.id.btnSettings) ?: return
        val menu = anchor.parent as? ViewGroup ?: return
        items.forEachIndexed { i, item ->
            val row = TextView(this).apply {
                text = item.label
                gravity = anchor.gravity
                // A new drawable from the anchor's constant state, so the rows do not share one
                // drawable's state with the settings item.
                background = anchor.background?.constantState?.newDrawable()
                setTextColor(anchor.textColors)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, anchor.textSize)
                setPadding(anchor.paddingLeft, anchor.paddingTop, anchor.paddingRight, anchor.paddingBottom)
                isFocusable = true
                setOnClickListener { openMenuItem(item) }
            }
            // Index anchor + 1 + i keeps the server order right after settings: with settings at
            // 4, the items go to 5, 6 and 7.
            menu.addView(row, menu.indexOfChild(anchor) + 1 + i, ViewGroup.MarginLayoutParams(anchor.layoutParams))
        }
    }

    /** Shows the cached banners at once, then the server's list when its version or URLs differ. */
    internal suspend fun loadBanners() {
        val pager = findViewById<RecyclerView>(R.id.bannerPager) ?: return
        // The cached banners are shown first; an empty cache hides the banner area.
        val (version, cached) = authViewModel.store.getBannerCache()
        showBanners(pager, cached)
        // A failed request ends here and leaves the cached banners on screen.
        val fresh = (RakomApi.getBanners() as? ApiResult.Success)?.data ?: return
        // The cache is saved and the banners redrawn only when the version or the list differs.
        if (fresh.version != version || fresh.urls != cached) {
            authViewModel.store.saveBannerCache(fresh.version, fresh.urls)
            showBanners(pager, fresh.urls)
        }
    }

    internal fun showBanners(pager: RecyclerView, urls: List<String>) {
        findViewById<View>(R.id.bannerArea)?.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        // The layout manager and snap helper are set once, because attaching a second
        // PagerSnapHelper to the same RecyclerView throws.
        if (pager.layoutManager == null) {
            pager.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            PagerSnapHelper().attachToRecyclerView(pager)
        }
        // A new adapter each time, given the screen width for sizing.
        pager.adapter = BannerAdapter(urls, lifecycleScope, resources.displayMetrics.widthPixels)
    }

    internal fun showError(view: TextView, message: String?) {
        view.text = message.orEmpty()
        // Null or blank hides the view; the text is set in either case.
        view.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** Runs a profile edit; the dialog closes when it succeeds, else the server's refusal is shown on it. */
    internal fun saveProfileEdit(scope: CoroutineScope, dlg: AlertDialog, error: TextView?, action: () -> Job) {
        scope.launch {
            // action returns the view model's job. Waiting on it means profileActionState holds
            // this edit's result when it is read.
            action().join()
            val state = authViewModel.profileActionState.value
            when {
                // Success closes the dialog. A failure goes to the error view when one is given,
                // else to a toast.
                !state.isError -> dlg.dismiss()
                error != null -> showError(error, state.message)
                else -> Toast.makeText(this@MainActivity, state.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun showProfileDialog() {
        // Only one profile dialog at a time: an open one is dismissed first.
        profileDialog?.dismiss()
        // Dismissal clears the reference and consumes the profile message, so the message is not
        // shown on the next open.
        profileDialog = showPocDialog(R.layout.dialog_profile, onDismiss = { profileDialog = null; authViewModel.consumeProfileMessage() }) { v, dlg, scope ->
            val avatar = v.findViewById<ImageView>(R.id.profAvatar)
            val deletePhoto = v.findViewById<View>(R.id.profDeletePhoto)
            val expiry = v.findViewById<TextView>(R.id.profCustomIdExpiry)
            // row sets a row's title, clears its subtitle and wires its click. It returns the row
            // so a collector can fill the subtitle later.
            fun row(id: Int, title: String, onClick: (() -> Unit)? = null): View = v.findViewById<View>(id).also { r ->
                r.findViewById<TextView>(R.id.actionTitle).text = title
                setActionSubtitle(r, "")
                onClick?.let { click -> r.setOnClickListener { click() } }
            }
            v.findViewById<View>(R.id.profBack).setOnClickListener { dlg.dismiss() }
            // The picked image goes through avatarPicker to uploadAvatarFrom.
            v.findViewById<View>(R.id.profChangePhoto).setOnClickListener { avatarPicker.launch("image/*") }
            deletePhoto.setOnClickListener { authViewModel.deleteAvatar() }
            avatar.setOnClickListener { authViewModel.userProfile.value?.let { showPhotoPreview(it.name, it.avatarPath) } }
            val name = row(R.id.profRowName, "Nama") { showEditNameDialog() }
            val bio = row(R.id.profRowBio, "Bio") { showEditBioDialog() }
            val customId = row(R.id.profRowCustomId, "ID Khusus") { showEditCustomIdDialog() }
            val email = row(R.id.profRowEmail, "Email") { showChangeEmailDialog() }
            row(R.id.profRowPassword, "Kata Sandi") { showChangePasswordDialog() }
            val location = row(R.id.profRowLocation, "Privasi") { showPrivacyDialog() }
            row(R.id.profRowFriends, "Teman") { openDmInbox(DmInboxActivity.MODE_FRIENDS) }
            row(R.id.profRowBlocked, "Pengguna Diblokir") { openDmInbox(DmInboxActivity.MODE_BLOCKED) }
            row(R.id.profRowLinkDevice, "Hubungkan Perangkat") { showLinkDeviceDialog() }
            row(R.id.profRowDelete, "Hapus Akun") { showDeleteAccountDialog() }
            // Logout closes the profile first.
            row(R.id.profRowLogout, "Keluar") { dlg.dismiss(); logout() }
            // The collectors run in the dialog's scope, so the page follows profile changes only
            // while it is open.
            scope.launch {
                authViewModel.userProfile.collect { p ->
                    v.findViewById<TextView>(R.id.profDisplayName).text = p?.name.orEmpty()
                    v.findViewById<TextView>(R.id.profDisplayEmail).text = p?.email.orEmpty()
                    // The initials show the first grapheme of the name, so an emoji or a combined
                    // letter stays whole.
                    v.findViewById<TextView>(R.id.profInitials).text = DisplayTextSanitizer.firstGrapheme(p?.name.orEmpty())
                    setActionSubtitle(name, p?.name.orEmpty())
                    setActionSubtitle(bio, p?.bio?.ifBlank { null } ?: "Belum diisi")
                    setActionSubtitle(email, p?.email.orEmpty())
                    setActionSubtitle(location, p?.locationShort.orEmpty())
                    val path = p?.avatarPath.orEmpty()
                    // With no avatar, both the image and its delete button are hidden.
                    avatar.visibility = if (path.isBlank()) View.GONE else View.VISIBLE
                    deletePhoto.visibility = avatar.visibility
                    if (path.isNotBlank()) AvatarLoader.load(avatar, path, scope, circular = true)
                }
            }
            scope.launch {
                // The custom ID row and its divider show only when an ID can be set or one is
                // active.
                authViewModel.customIdStatus.collect { c ->
                    val shown = if (c.canSet || c.active) View.VISIBLE else View.GONE
                    listOf(customId, v.findViewById(R.id.profDividerBeforeCustomId)).forEach { it.visibility = shown }
                    setActionSubtitle(customId, c.code)
                    // Expiry shows nothing when inactive, the lifetime text, or the date; an
                    // active ID without a date hides the line.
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
    internal fun uploadAvatarFrom(uri: Uri) = usePickedImage(uri, ::avatarDataUri, authViewModel::uploadAvatar)

    /** Uploads the picked image as the logo of channel [channelLogoNumber]. */
    internal fun uploadChannelLogoFrom(uri: Uri) =
        usePickedImage(uri, ::scaledJpeg) { authViewModel.uploadAdminChannelLogo(channelLogoNumber, it) }

    /** Reads the picked image at [uri] with [read] off the main thread and hands it to [use]; an unreadable one is toasted. */
    private fun <T : Any> usePickedImage(uri: Uri, read: (Uri) -> T, use: (T) -> Unit) {
        lifecycleScope.launch {
            // Decoding runs on IO, and any exception becomes null, so an unreadable image only
            // shows a toast.
            val image = withContext(Dispatchers.IO) { runCatching { read(uri) }.getOrNull() }
            // use runs back on the lifecycle scope's main dispatcher.
            if (image == null) Toast.makeText(this@MainActivity, "Gambar tidak bisa dibaca.", Toast.LENGTH_SHORT).show()
            else use(image)
        }
    }

    /** The image at [uri], at most 512 px on its longer side, as a JPEG data URI. */
    internal fun avatarDataUri(uri: Uri): String =
        "data:image/jpeg;base64," + Base64.encodeToString(scaledJpeg(uri), Base64.NO_WRAP)

    /** The image at [uri], at most 512 px on its longer side, as JPEG bytes. */
    internal fun scaledJpeg(uri: Uri): ByteArray {
        // A stream or bitmap that cannot be opened throws here, and usePickedImage turns that into
        // its toast.
        val src = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
        // The image only shrinks: 2000×1000 gives 512 / 2000 = 0.256 and so 512×256, while 300×200
        // keeps a scale of 1.
        val scale = minOf(1f, 512f / maxOf(src.width, src.height))
        // Each side is at least 1 px, so a very thin image still gets a valid size.
        val bmp = Bitmap.createScaledBitmap(src, maxOf(1, (src.width * scale).toInt()), maxOf(1, (src.height * scale).toInt()), true)
        val out = ByteArrayOutputStream()
        // Compressed as JPEG at quality 85.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }

    internal fun showEditNameDialog() {
        showPocDialog(R.layout.dialog_edit_name) { v, dlg, scope ->
            val input = v.findViewById<EditText>(R.id.editNameInput)
            val error = v.findViewById<TextView>(R.id.editNameError)
            input.setText(authViewModel.userProfile.value?.name.orEmpty())
            val quota = authViewModel.nameChangeStatus.value
            // Quota text: unlimited; remaining of limit when remaining is 0 or more; otherwise
            // only the limit, so remaining -1 with limit 3 gives the three-times text.
            v.findViewById<TextView>(R.id.editNameQuota).text = when {
                quota.unlimited -> "Ganti nama tanpa batas"
                quota.remaining >= 0 -> "Sisa ganti nama: ${quota.remaining} dari ${quota.limit}"
                else -> "Nama dapat diganti ${quota.limit} kali"
            }
            v.findViewById<View>(R.id.editNameCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.editNameSave).setOnClickListener {
                // The name is sanitized before the blank check, so a name that sanitizes to
                // nothing is refused.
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
            // The counter watcher is added before the text is set, so it counts the current bio at
            // once.
            input.addTextChangedListener(EditBioTextWatcher(v.findViewById(R.id.editBioCounter), max, this))
            input.setText(authViewModel.userProfile.value?.bio.orEmpty())
            v.findViewById<View>(R.id.editBioCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.editBioSave).setOnClickListener {
                val newBio = input.text.toString()
                // The limit is counted in graphemes, not chars.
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
            // Turning caps on adds an all-caps filter and upper-cases the existing text. Turning
            // it off removes all filters but keeps the text.
            v.findViewById<CheckBox>(R.id.editCustomIdCapsToggle).setOnCheckedChangeListener { _, caps ->
                input.filters = if (caps) arrayOf(InputFilter.AllCaps()) else emptyArray()
                if (caps) input.setText(input.text.toString().uppercase())
            }
            v.findViewById<View>(R.id.editCustomIdCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.editCustomIdSave).setOnClickListener {
                // The ID is sent as typed; a refusal is shown in the dialog's error view.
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
                    // Waits for the request, then reads the shared action state. An error shows in
                    // the dialog; success puts the server's message in the subtitle and reveals
                    // the code field and confirm.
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
            // Confirming closes the dialog on success.
            confirm.setOnClickListener { saveProfileEdit(scope, dlg, error) { authViewModel.confirmChangeEmail(otp.text.toString()) } }
        }
    }

    internal fun showChangePasswordDialog() {
        showPocDialog(R.layout.dialog_change_password) { v, dlg, scope ->
            val error = v.findViewById<TextView>(R.id.pwdDialogError)
            fun text(id: Int) = v.findViewById<EditText>(id).text.toString()
            v.findViewById<View>(R.id.pwdDialogCancel).setOnClickListener { dlg.dismiss() }
            v.findViewById<View>(R.id.pwdDialogSave).setOnClickListener {
                // Only the new and confirm fields are compared here; the old password goes with
                // the request.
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
                    // A failed delete shows a toast and leaves everything as it is.
                    authViewModel.deleteAccount(v.findViewById<EditText>(R.id.deleteAccPassword).text.toString()).join()
                    val s = authViewModel.profileActionState.value
                    if (s.isError) return@launch Toast.makeText(this@MainActivity, s.message, Toast.LENGTH_SHORT).show()
                    // On success the radio is turned off as in powerOff, this dialog and the
                    // profile close, and the login dialog opens at once.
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
    /** The channel info's "Kelola channel" row opens the manage menu of the shown channel. */
    internal fun bindChannelManage(infoView: View, infoDialog: Dialog) {
        infoView.findViewById<View>(R.id.ciManage).apply {
            visibility = View.VISIBLE
            // The info dialog closes first; the menu then opens for the current channel.
            setOnClickListener { infoDialog.dismiss(); showChannelManageMenu(channel) }
        }
    }

    /** Shows [view] as a dialog; [jobs] run in a scope that ends when it is dismissed. */
    internal fun adminDialog(view: View, jobs: CoroutineScope.() -> Unit = {}): AlertDialog =
        showPocDialog(view) { _, _, scope -> scope.jobs() }

    /** The manage menu, once the server grants this account the channel's administration; else dialog_not_member. */
    internal fun showChannelManageMenu(number: Int) {
        lifecycleScope.launch {
            // Waits for the server's answer about administering this channel.
            authViewModel.loadAdminChannel(number).join()
            // A loaded channel with another number, or none at all, means no rights here. The
            // stored reason replaces the not-member title and is consumed.
            if (authViewModel.adminChannel.value?.number != number) {
                val reason = authViewModel.adminChannelActionState.value.message
                authViewModel.consumeAdminChannelMessage()
                val view = layoutInflater.inflate(R.layout.dialog_not_member, null)
                reason?.let { view.findViewById<TextView>(R.id.nmTitle).text = it }
                val dialog = adminDialog(view)
                view.findViewById<View>(R.id.nmOk).setOnClickListener { dialog.dismiss() }
                return@launch
            }
            val view = layoutInflater.inflate(R.layout.dialog_channel_manage_menu, null)
            view.findViewById<TextView>(R.id.cmTitle).text = "Kelola Channel $number"
            // The subtitle follows the loaded admin channel while the menu is open.
            val dialog = adminDialog(view) { launch { collectAdminChannel(number, view.findViewById(R.id.cmSub)) } }
            // Each row opens its own dialog, and the menu stays open behind it; only Close
            // dismisses the menu.
            mapOf(
                R.id.cmProfile to { showChannelProfileDialog(number) },
                R.id.cmMode to { showChannelModeDialog(number) },
                R.id.cmPrivate to { showChannelPrivateTalkDialog(number) },
                R.id.cmStaff to { showChannelMembersDialog(number, "staff_channel", "Staff") },
                R.id.cmWarga to { showChannelMembersDialog(number, "warga_channel", "Warga") },
                R.id.cmAdminCh to { showChannelMembersDialog(number, "admin_channel", "Admin") },
                R.id.cmBlacklist to { showChannelBlacklistDialog(number) },
                R.id.cmActivity to { showChannelActivityDialog(number) },
                R.id.cmClose to { dialog.dismiss() },
            ).forEach { (id, open) -> view.findViewById<View>(id).setOnClickListener { open() } }
        }
    }

    internal fun showChannelProfileDialog(number: Int) {
        val view = layoutInflater.inflate(R.layout.dialog_channel_profile, null)
        val name = view.findViewById<EditText>(R.id.cpName)
        val info = view.findViewById<EditText>(R.id.cpInfo)
        val reactions = view.findViewById<CheckBox>(R.id.cpReactions)
        val status = view.findViewById<TextView>(R.id.cpStatus)
        val save = view.findViewById<View>(R.id.cpSave)
        val serverCanEdit = Ref.BooleanRef()
        val regionalLimited = Ref.BooleanRef()
        val originalName = Ref.ObjectRef<String?>()
        val originalInfo = Ref.ObjectRef<String?>()
        val originalReactions = Ref.BooleanRef()
        // Starts with the view-only notice; status is handed to channelProfileJobs.
        status.text = "Mode lihat saja: Anda tidak dapat mengubah profil channel ini."
        status.visibility = View.VISIBLE
        // One watcher serves the name, the info and, through the checkbox listener, the reactions.
        val watcher = ChannelProfileWatcher(regionalLimited, reactions, originalReactions, name, originalName, info, originalInfo, save, serverCanEdit)
        name.addTextChangedListener(watcher)
        info.addTextChangedListener(watcher)
        // The checkbox has no text event, so it calls the watcher with null.
        reactions.setOnCheckedChangeListener { _, _ -> watcher.afterTextChanged(null) }
        // Run once to set Save's initial state.
        watcher.afterTextChanged(null)
        val dialog = adminDialog(view) {
            channelProfileJobs(this@MainActivity, number, serverCanEdit, regionalLimited, view, name, info, reactions, status,
                originalName, originalReactions, originalInfo, view.findViewById(R.id.cpLogoPreview), save)
        }
        // Save sends the fields as typed, untrimmed, together with the checkbox.
        save.setOnClickListener { authViewModel.updateAdminChannelProfile(number, name.text.toString(), info.text.toString(), reactions.isChecked) }
        view.findViewById<View>(R.id.cpLogo).setOnClickListener {
            // Stored before the picker is launched; the upload reads it when the result comes
            // back.
            channelLogoNumber = number
            channelLogoPicker.launch("image/*")
        }
        view.findViewById<View>(R.id.cpLogoDelete).setOnClickListener { authViewModel.deleteAdminChannelLogo(number) }
        view.findViewById<View>(R.id.cpClose).setOnClickListener { dialog.dismiss() }
    }

    internal fun showChannelModeDialog(number: Int) {
        val view = layoutInflater.inflate(R.layout.dialog_channel_mode, null)
        val modes = listOf("public", "private", "regional")
        val modeRadioIds = listOf(R.id.cmodePublic, R.id.cmodePrivateKey, R.id.cmodeRegional)
        // 7, 14 and 30 pair with the radios of the same names, and 0 pairs with the permanent
        // option.
        val ttlValues = listOf(7, 14, 30, 0)
        val ttlRadioIds = listOf(R.id.cmodeTtl7, R.id.cmodeTtl14, R.id.cmodeTtl30, R.id.cmodeTtlPermanent)
        val modeGroup = view.findViewById<RadioGroup>(R.id.cmodeModeGroup)
        val keyTtlGroup = view.findViewById<RadioGroup>(R.id.cmodeKeyTtlGroup)
        val bargeGroup = view.findViewById<RadioGroup>(R.id.cmodeBargeGroup)
        val maxUsers = view.findViewById<EditText>(R.id.cmodeMaxUsers)
        val bargeSeconds = view.findViewById<EditText>(R.id.cmodeBargeSeconds)
        val key = view.findViewById<EditText>(R.id.cmodeKey)
        val overtime = view.findViewById<CheckBox>(R.id.cmodeBargeOvertime)
        val save = view.findViewById<View>(R.id.cmodeSave)
        val loaded = Ref.ObjectRef<AdminChannel?>()
        // Read once, when the dialog opens.
        val canEdit = authViewModel.adminChannel.value?.canEditProfile == true
        val watcher = ChannelModeWatcher(save, canEdit, loaded, bargeSeconds, maxUsers, key, bargeGroup, overtime,
            modeRadioIds, modeGroup, modes, ttlRadioIds, keyTtlGroup, ttlValues)
        listOf(maxUsers, bargeSeconds, key).forEach { it.addTextChangedListener(watcher) }
        // Shows the key section only for private mode and the barge settings only for protected
        // barge, then rechecks Save.
        val refresh = {
            view.findViewById<View>(R.id.cmodeKeySection).visibility =
                if (modeGroup.checkedRadioButtonId == R.id.cmodePrivateKey) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.cmodeBargeProtectedSection).visibility =
                if (bargeGroup.checkedRadioButtonId == R.id.cmodeBargeProtected) View.VISIBLE else View.GONE
            watcher.afterTextChanged(null)
        }
        listOf(modeGroup, keyTtlGroup, bargeGroup).forEach { it.setOnCheckedChangeListener { _, _ -> refresh() } }
        overtime.setOnCheckedChangeListener { _, _ -> refresh() }
        // Applied once for the initial radio state.
        refresh()
        val dialog = adminDialog(view) {
            channelModeJob(this@MainActivity, number, loaded, view, modes, modeGroup, modeRadioIds, ttlValues, keyTtlGroup,
                ttlRadioIds, maxUsers, bargeGroup, bargeSeconds, overtime, save, canEdit, key, view.findViewById(R.id.cmodeStatus))
        }
        save.setOnClickListener {
            // An unchecked group gives index -1, which is coerced to the first entry: public mode
            // and 7. Empty or invalid max users sends 0. Barge seconds default to 30 and are sent
            // in milliseconds, so 45 gives 45000.
            authViewModel.updateAdminChannelMode(
                number, modes[modeRadioIds.indexOf(modeGroup.checkedRadioButtonId).coerceAtLeast(0)],
                maxUsers.text.toString().toIntOrNull() ?: 0, key.text.toString().trim(),
                ttlValues[ttlRadioIds.indexOf(keyTtlGroup.checkedRadioButtonId).coerceAtLeast(0)],
                if (bargeGroup.checkedRadioButtonId == R.id.cmodeBargeProtected) "protected" else "free",
                (bargeSeconds.text.toString().toIntOrNull() ?: 30) * 1000, overtime.isChecked,
            )
            // The key field is cleared after saving.
            key.setText("")
        }
        view.findViewById<View>(R.id.cmodeClose).setOnClickListener { dialog.dismiss() }
    }

    internal fun showChannelPrivateTalkDialog(number: Int) {
        val view = layoutInflater.inflate(R.layout.dialog_channel_private_talk, null)
        val enable = view.findViewById<SwitchCompat>(R.id.cptEnable)
        val keySection = view.findViewById<View>(R.id.cptKeySection)
        val key = view.findViewById<EditText>(R.id.cptKey)
        val dialog = adminDialog(view) {
            PrivateTalkDialogWatcher(this@MainActivity, number, enable, keySection, view.findViewById(R.id.cptCurrent),
                view.findViewById(R.id.cptStatus)).run(this)
        }
        enable.setOnCheckedChangeListener { _, on ->
            keySection.visibility = if (on) View.VISIBLE else View.GONE
            // Turning off while a key is stored sends an empty key with true; turning on only
            // reveals the key field.
            if (!on && authViewModel.adminChannel.value?.hasPrivateTalkKey == true) authViewModel.updateAdminChannelPrivateTalk(number, "", true)
        }
        view.findViewById<View>(R.id.cptSave).setOnClickListener {
            authViewModel.updateAdminChannelPrivateTalk(number, key.text.toString().trim(), false)
        }
        view.findViewById<View>(R.id.cptClose).setOnClickListener { dialog.dismiss() }
    }

    /** dialog_members with its user search; [jobs] fill memContainer while it is shown. */
    internal fun showMembersLayout(number: Int, title: String, jobs: CoroutineScope.(LinearLayout) -> Unit) {
        val view = layoutInflater.inflate(R.layout.dialog_members, null)
        val container = view.findViewById<LinearLayout>(R.id.memContainer)
        val search = view.findViewById<EditText>(R.id.memSearch)
        view.findViewById<TextView>(R.id.memTitle).text = title
        // Starts an empty-query search for this channel as the dialog opens.
        authViewModel.searchUsers("", number)
        val dialog = adminDialog(view) { jobs(container) }
        view.findViewById<View>(R.id.memSearchBtn).setOnClickListener { authViewModel.searchUsers(search.text.toString(), number) }
        view.findViewById<View>(R.id.memClose).setOnClickListener { dialog.dismiss() }
    }

    /** Members of [role]; search results above them, each with an add button. */
    internal fun showChannelMembersDialog(number: Int, role: String, roleLabel: String) {
        val canEdit = authViewModel.adminChannel.value?.canEditProfile == true
        // The role's members are requested before the dialog is built.
        authViewModel.loadMembers(number, role, roleLabel)
        showMembersLayout(number, "$roleLabel Channel $number") { container ->
            val results = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            (container.parent as ViewGroup).addView(results, 0)
            // The results list sits above the member container in its parent. channelMembersJob
            // fills the members, and the collectors fill the search results and the action
            // feedback.
            channelMembersJob(this@MainActivity, container, canEdit, role, roleLabel, number)
            launch { collectChannelMembers(results, canEdit, role, roleLabel, number) }
            launch { collectMemberActionState() }
        }
    }

    internal fun showChannelBlacklistDialog(number: Int) {
        val canEdit = authViewModel.adminChannel.value?.canEditProfile == true
        authViewModel.loadChannelBans(number)
        showMembersLayout(number, "Daftar Hitam Channel $number") { launchChannelBlacklistJobs(this@MainActivity, it, canEdit, number) }
    }

    internal fun showChannelActivityDialog(number: Int) {
        val view = layoutInflater.inflate(R.layout.dialog_list, null)
        view.findViewById<TextView>(R.id.listTitle).text = "Log Aktivitas Channel $number"
        val container = view.findViewById<LinearLayout>(R.id.listContainer)
        // A loading line stays until the request returns.
        container.addView(makeTv("Memuat aktivitas...", secondary = true))
        val dialog = adminDialog(view) {
            launch {
                val r = authViewModel.loadChannelActivity(number)
                container.removeAllViews()
                when {
                    // Errors use the state line: Memuat aktivitas gagal., with the message below.
                    r is ApiResult.Error -> container.addView(makeCanonicalStateTv("Memuat aktivitas", r.message))
                    r is ApiResult.Success && r.data.isEmpty() -> container.addView(makeTv("Belum ada aktivitas.", secondary = true))
                    // Each entry joins its non-null parts with a middle dot and adds the relative
                    // time on a second line.
                    r is ApiResult.Success -> r.data.forEach { e ->
                        container.addView(makeTv(listOfNotNull(e.actorName, e.action, e.targetName, e.detailSummary).joinToString(" · ") +
                            "\n" + DateUtils.getRelativeTimeSpanString(e.createdAtMs)))
                    }
                }
            }
        }
        view.findViewById<View>(R.id.listClose).setOnClickListener { dialog.dismiss() }
    }

    internal fun makeTv(text: String, secondary: Boolean = false): View = TextView(this).apply {
        this.text = text
        setTextColor(if (secondary) Color.rgb(0xBD, 0xBD, 0xBD) else Color.WHITE)
        textSize = if (secondary) 13f else 15f
        // 6 dp of padding, so a density of 2.0 gives 12 px.
        val pad = (6 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    /** A state line such as "Memuat data" with the error under it, in red. */
    internal fun makeCanonicalStateTv(state: String, detail: String): View =
        (makeTv("$state gagal.\n$detail") as TextView).apply { setTextColor(Color.rgb(0xF8, 0x71, 0x71)) }

    internal fun makeBtn(label: String, onClick: () -> Unit): View = (makeTv(label) as TextView).apply {
        setTextColor(Color.rgb(0xFF, 0xD5, 0x4F))
        gravity = Gravity.CENTER
        // A minimum width of 72 dp.
        minWidth = (72 * resources.displayMetrics.density).toInt()
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /** [text] filling the width, then [action] at the end. */
    internal fun makeRow(text: String, action: View?): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 lets the text take all the room the action leaves.
        addView(makeTv(text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        action?.let { addView(it) }
    }

    companion object {
        // ---- sign-in: register helpers ----
        internal const val PROVINCE_HINT = "Pilih provinsi"
        internal const val CITY_HINT = "Pilih kota"

        /**
         * Same as showDialogError, but usable without an activity instance.
         */
        internal fun showFormError(view: TextView, message: String) {
            view.text = message
            view.visibility = View.VISIBLE
        }

        /**
         * A position outside the list, such as -1 with nothing selected, falls back to ID.
         */
        internal fun selectedCountryCode(codes: List<String>, spCountry: Spinner): String =
            codes.getOrElse(spCountry.selectedItemPosition) { "ID" }

        /** Indonesia picks its province and city from lists; another country types a city it looks up. */
        internal fun updateLocationFields(
            provinceLabel: TextView, spProvince: Spinner, cityLabel: TextView, spCity: Spinner,
            foreignCityLayout: TextInputLayout, hint: TextView, codes: List<String>, spCountry: Spinner,
        ) {
            val local = selectedCountryCode(codes, spCountry) == "ID"
            val shown = if (local) View.VISIBLE else View.GONE
            provinceLabel.visibility = shown
            spProvince.visibility = shown
            cityLabel.visibility = shown
            spCity.visibility = shown
            // The foreign city field always shows the opposite of the Indonesian pickers.
            foreignCityLayout.visibility = if (local) View.GONE else View.VISIBLE
            hint.text = if (local) "Pilih provinsi dan kota Anda." else "Ketik nama kota, lalu pilih dari daftar."
        }

        /** Fills the city spinner with the cities of province [provinceIndex]; the spinner's tag keeps the index. */
        internal fun bindCities(
            provinces: Ref.ObjectRef<List<LocationProvinceOption>>, activity: MainActivity, cityHint: String,
            spCity: Spinner, provinceIndex: Int,
        ) {
            // An index outside the loaded provinces leaves the spinner unchanged.
            val cities = provinces.element.getOrNull(provinceIndex)?.cities ?: return
            // The hint comes first, so city i sits at position i + 1.
            spCity.adapter = activity.authSpinnerAdapter(listOf(cityHint) + cities)
            // The tag records which province is bound; the province listener in bindLocationFields
            // compares against it before rebinding.
            spCity.tag = provinceIndex
        }

        /** Selects the country, province and city of the device's current location. */
        internal fun prefillFromCurrentLocation(
            useCurrent: TextView, activity: MainActivity, dialog: AlertDialog, error: TextView?, spCountry: Spinner,
            codes: List<String>, provinceNames: Ref.ObjectRef<List<String>>, spProvince: Spinner,
            provinces: Ref.ObjectRef<List<LocationProvinceOption>>, spCity: Spinner, picker: InternationalCityPicker,
        ) {
            // The button's label is saved so it can be restored after the search.
            val label = useCurrent.text
            useCurrent.isEnabled = false
            useCurrent.text = "Mencari lokasi…"
            activity.lifecycleScope.launch {
                // A single location attempt; null when no location is found.
                val at = activity.application.locationOnceOrNull()
                useCurrent.isEnabled = true
                useCurrent.text = label
                // A dialog that was closed during the search is left alone.
                if (!dialog.isShowing) return@launch
                if (at == null || at.city.isBlank()) {
                    error?.let { showFormError(it, "Lokasi saat ini tidak ditemukan. Pilih secara manual.") }
                    return@launch
                }
                // The country matches by ISO code, or by its Indonesian or English name, ignoring
                // case; with no match, ID is used.
                val code = codes.firstOrNull {
                    it.equals(at.country, true) || Locale("", it).getDisplayCountry(Locale("id", "ID")).equals(at.country, true) ||
                        Locale("", it).getDisplayCountry(Locale.ENGLISH).equals(at.country, true)
                } ?: "ID"
                // Changing country clears the foreign picker's city first.
                if (code != selectedCountryCode(codes, spCountry)) picker.onCountryChanged()
                spCountry.setSelection(codes.indexOf(code))
                // The province is found by name, ignoring case.
                val p = provinceNames.element.indexOfFirst { it.equals(at.province, true) }
                if (code != "ID" || p < 0) return@launch
                // p + 1 skips the hint. The cities are bound directly, so they exist before the
                // city is chosen.
                spProvince.setSelection(p + 1)
                bindCities(provinces, activity, CITY_HINT, spCity, p)
                // A city not in the list gives -1 + 1 = 0, the hint.
                spCity.setSelection(provinces.element[p].cities.indexOfFirst { it.equals(at.city, true) } + 1)
            }
        }

        // ---- radio home: channel info and list ----
        internal const val REQUEST_RADIO_PERMISSIONS = 41
        internal const val TAB_UMUM = "umum"
        internal const val TAB_REGIONAL = "regional"
        /**
         * Rows added per page of the channel list, and per tap on its load-more row.
         */
        internal const val CHANNEL_PAGE_SIZE = 30

        internal fun showChannelInfoDialogBind(
            activity: MainActivity, ciTitle: TextView, numStr: String, descView: TextView, ciLogo: ImageView,
            ciNumber: TextView, ciPrivate: View, ciPrivateLabel: TextView, dialog: AlertDialog, meta: ChannelInfo?
        ) {
            // Without channel metadata, the view model's title and description are used.
            ciTitle.text = meta?.name ?: activity.pttViewModel.channelTitle.value
            ciNumber.text = numStr
            descView.text = meta?.info ?: activity.pttViewModel.channelDescription.value
            // Private when the channel has a key or its mode starts with private.
            val private = meta != null && (meta.hasKey || meta.mode.startsWith("private"))
            ciPrivate.visibility = if (private) View.VISIBLE else View.GONE
            // Locked channels get their own label; otherwise the key label is used, visible only
            // when private.
            ciPrivateLabel.text = if (meta?.isLocked == true) "Channel dikunci" else "Channel privat, masuk dengan kunci"
            // No logo is loaded without metadata.
            meta?.let { AvatarLoader.loadChannelLogo(ciLogo, it.logoPath, activity.lifecycleScope) }
        }

        internal fun showChannelInfoDialogRenderLastPtt(view: TextView, speakers: List<PttManager.LastSpeaker>) {
            // One line per speaker, in list order, with the time as HH:mm in the device's zone.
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
            // An empty list keeps the progress view up, including before the first list arrives.
            progress.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            val regional = currentTab.element == TAB_REGIONAL
            tabUmum.isSelected = !regional
            tabRegional.isSelected = regional
            tabUmum.alpha = if (regional) 0.5f else 1f
            tabRegional.alpha = if (regional) 1f else 0.5f
            // The query matches a number prefix or a name or info substring, ignoring case, so 12
            // matches channels 12 and 120.
            val query = search.text.toString().trim()
            // The regional tab takes channels in regional mode or with ld set; the other tab takes
            // the rest.
            val matching = list.filter { (it.mode == "regional" || it.ld) == regional }.filter {
                query.isEmpty() || it.number.toString().startsWith(query) ||
                    it.name.contains(query, true) || it.info.contains(query, true)
            }
            // At least one page and at most all matches: shown 0 with 12 matches gives 12, and
            // with 100 matches gives 30.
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
                // The current channel's row is highlighted.
                if (ch.number == activity.channel) row.setBackgroundColor(Color.rgb(0x1B, 0x3A, 0x1B))
                AvatarLoader.loadChannelLogo(row.findViewById(R.id.chLogo), ch.logoPath, activity.lifecycleScope)
                row.setOnClickListener {
                    page.dismiss()
                    // Tapping the current channel only closes the page.
                    if (ch.number != activity.channel) activity.pttViewModel.switchChannel(ch.number)
                }
                container.addView(row)
            }
            // With 100 matches and 30 shown, the row reads Muat lagi (70); tapping adds a page and
            // redraws with 60.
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
        /** Adds a row "[icon] [label]" that runs [onClick] to [container] and returns it. */
        internal fun addActionIcon(container: LinearLayout, activity: MainActivity, icon: String, label: String, onClick: () -> Unit): TextView =
            TextView(activity).apply {
                // An empty label shows the icon alone, as the reaction buttons use it.
                text = if (label.isEmpty()) icon else "$icon  $label"
                setTextColor(Color.WHITE)
                textSize = 16f
                gravity = Gravity.CENTER_VERTICAL
                minHeight = (44 * activity.resources.displayMetrics.density).toInt()
                // The side padding is a quarter of the 44 dp minimum height.
                setPadding(minHeight / 4, 0, minHeight / 4, 0)
                isFocusable = true
                setOnClickListener { onClick() }
                // The row adds itself to the container; the return value lets callers hide or
                // relabel it.
                container.addView(this)
            }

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
            // Volume keys never get the open-app row, even with hardware PTT on.
            val show = hwPtt.isChecked && code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
            hwOpenApp.visibility = if (show) View.VISIBLE else View.GONE
            hwOpenAppDivider.visibility = hwOpenApp.visibility
            // Disabling the switch also keeps its listener in showSettingsPttDialog from writing.
            hwOpenAppSwitch.isEnabled = show
        }

        /** The mic level at which VOX sends, for a sensitivity 0..1: the engine's own formula. */
        internal fun voxThresholdOf(sensitivity: Float): Float = PttManager.voxThresholdFromSensitivity(sensitivity)

        // ---- channel administration ----
        /** Search results for the members dialog: an add button, or a note for those already of [roleLabel]. */
        internal fun showChannelMembersDialogRebuild(
            container: LinearLayout, canEdit: Boolean, activity: MainActivity, role: String, roleLabel: String, number: Int,
            results: List<AdminUserSearchResult>, members: List<ChannelMemberEntry>
        ) {
            container.removeAllViews()
            // Ids of the current members, so a result already in the role gets a note instead of a
            // button.
            val ids = members.map { it.userId }.toSet()
            for (u in results) {
                val action = when {
                    u.id in ids -> activity.makeTv("Sudah ${roleLabel.lowercase()}", secondary = true)
                    // Without edit rights, a user not yet in the role gets no action.
                    canEdit -> activity.makeBtn("Tambah") { activity.authViewModel.addChannelMember(number, u.id, role, roleLabel) }
                    else -> null
                }
                container.addView(activity.makeRow("${u.name} (${u.code})\n${u.email}", action))
            }
        }

        /**
         * Enables [saveBtn] when the server lets this account edit and a field differs from its original;
         * name and info count only without the regional lock, and the name may not be blank.
         */
        internal fun channelProfileCheckDirty(
            regionalLimited: Ref.BooleanRef, reactions: CheckBox, originalReactions: Ref.BooleanRef, name: EditText,
            originalName: Ref.ObjectRef<String?>, info: EditText, originalInfo: Ref.ObjectRef<String?>, saveBtn: View,
            serverCanEdit: Ref.BooleanRef
        ) {
            // Under the regional lock, name and info changes do not count, so only the reactions
            // box can enable Save.
            val identity = !regionalLimited.element && (name.text.toString().trim() != originalName.element.orEmpty() ||
                info.text.toString().trim() != originalInfo.element.orEmpty())
            // Example: if the server allows edits, the name is unchanged and reactions are
            // flipped, Save is enabled. A blank name disables it regardless.
            saveBtn.isEnabled = serverCanEdit.element && name.text.isNotBlank() && (identity || reactions.isChecked != originalReactions.element)
            saveBtn.alpha = if (saveBtn.isEnabled) 1f else 0.4f
        }
    }
}
