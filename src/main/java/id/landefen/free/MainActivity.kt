package id.landefen.free

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import id.landefen.free.data.AuthState
import id.landefen.free.data.locationOnceOrNull
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceLoginCandidate
import id.landefen.free.net.InternationalCityOption
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.searchInternationalCities
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PttViewModel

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
    internal var forcedLocationDialog: AlertDialog? = null
    internal val verifyResendTimer = Ref.ObjectRef<CountDownTimer?>()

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
        lifecycleScope.observeAuthScope(this) // sign-in: scope
        // people around the radio: buttons
        // settings: buttons
        // profile and updates: buttons
        // channel administration: buttons
    }

    // ---- sign-in and account entry ----
    /** Shows the login dialog, filled with [pendingEmail]; when it is already open only the email is filled. */
    internal fun showLoginDialog() {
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
        pendingEmail?.let { email.setText(it) }
        pendingEmail = null
        val dlg = PocAlertDialogBuilder(this).setView(v).setCancelable(false).create()
        loginDialog = dlg
        loginButton = btn
        btn.setOnClickListener {
            val e = email.text.toString().trim()
            val pw = pass.text.toString()
            when {
                e.isEmpty() -> showForgotPasswordDialogErr(error, "Email wajib diisi.")
                pw.isEmpty() -> showForgotPasswordDialogErr(error, "Kata sandi wajib diisi.")
                else -> {
                    error.visibility = View.GONE
                    btn.isEnabled = false
                    btn.text = "Memproses…"
                    authViewModel.login(e, pw)
                }
            }
        }
        v.findViewById<View>(R.id.loginEmailChip).setOnClickListener { authViewModel.loginWithDevice() }
        v.findViewById<View>(R.id.btnNumberLogin).setOnClickListener {
            DeviceCodeDialogs.showLogin(this, authViewModel, lifecycleScope)
        }
        v.findViewById<View>(R.id.btnForgotPassword).setOnClickListener {
            showForgotPasswordDialog(email.text.toString().trim())
        }
        v.findViewById<View>(R.id.btnLoginLink).setOnClickListener { showRegisterDialog() }
        // No sign-in service is configured unless its client id is set.
        v.findViewById<View>(R.id.btnGoogleLogin).visibility =
            if (ApiConfig.GOOGLE_WEB_CLIENT_ID.isEmpty()) View.GONE else View.VISIBLE
        // The collector of the whole screen only toasts an error; the dialog shows it and re-enables the button.
        val job = lifecycleScope.launch {
            authViewModel.authState.collect { st ->
                if (st is AuthState.Error) {
                    btn.isEnabled = true
                    btn.text = "Masuk"
                    showForgotPasswordDialogErr(error, st.message)
                }
            }
        }
        dlg.setOnDismissListener {
            job.cancel()
            if (loginDialog === dlg) {
                loginDialog = null
                loginButton = null
            }
        }
        dlg.show()
        showDeviceLoginCandidate(authViewModel.deviceLoginCandidate.value)
    }

    /** Offers [candidate], the account this device is bound to, in the open login dialog. */
    internal fun showDeviceLoginCandidate(candidate: DeviceLoginCandidate?) {
        val v = loginDialog?.findViewById<View>(R.id.panelEntry) ?: return
        v.visibility = if (candidate == null) View.GONE else View.VISIBLE
        loginDialog?.findViewById<TextView>(R.id.loginEmailChip)?.text =
            candidate?.let { "Masuk sebagai ${it.name} (${it.code})" }
    }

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
        val dlg = PocAlertDialogBuilder(this).setView(v).create()
        val timer = Ref.ObjectRef<CountDownTimer?>()
        val send = { trigger: TextView ->
            val e = emailInput.text.toString().trim()
            if (e.isEmpty()) {
                showForgotPasswordDialogErr(error, "Email wajib diisi.")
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
                if (otp.text.isBlank()) return@setOnClickListener showForgotPasswordDialogErr(error, "Masukkan kode OTP.")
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
                if (pw != v.findViewById<EditText>(R.id.forgotRePass).text.toString()) {
                    return@setOnClickListener showForgotPasswordDialogErr(error, "Kata sandi tidak sama.")
                }
                error.visibility = View.GONE
                b.isEnabled = false
                lifecycleScope.launch {
                    forgotPasswordReset(emailInput.text.toString().trim(), otp.text.toString(), pw, b, false, dlg, error)
                }
            }
        }
        dlg.setOnDismissListener { timer.element?.cancel() }
        dlg.show()
    }

    internal fun showForgotPasswordDialogErr(view: TextView, message: String) {
        view.text = message
        view.visibility = View.VISIBLE
    }

    /** Disables [button] for [seconds], showing the seconds left, then offers to send again. */
    internal fun showForgotPasswordDialogStartResendCountdown(timer: Ref.ObjectRef<CountDownTimer?>, button: TextView, seconds: Int) {
        timer.element?.cancel()
        button.isEnabled = false
        button.visibility = View.VISIBLE
        timer.element = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(left: Long) {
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
        val location = bindLocationFields(v, dlg, error2, R.id.regCountry, R.id.regProvinceLabel, R.id.regProvince,
            R.id.regCityLabel, R.id.regCity, R.id.regForeignCityLayout, R.id.regForeignCity, R.id.regLocationHint,
            R.id.regUseCurrentLocation)
        val jobRef = Ref.ObjectRef<Job?>()
        btnRegister.setOnClickListener {
            val text = { id: Int -> v.findViewById<EditText>(id).text.toString() }
            val name = text(R.id.regName).trim()
            val email = text(R.id.regEmail).trim()
            when {
                name.isEmpty() -> `showRegisterDialog$err$303`(error2, "Nama wajib diisi.")
                email.isEmpty() -> `showRegisterDialog$err$303`(error2, "Email wajib diisi.")
                text(R.id.regPass) != text(R.id.regRePass) -> `showRegisterDialog$err$303`(error2, "Kata sandi tidak sama.")
                else -> {
                    val at = location() ?: return@setOnClickListener
                    error2.visibility = View.GONE
                    btnRegister.isEnabled = false
                    btnRegister.text = "Mendaftar…"
                    authViewModel.register(name, email, text(R.id.regPass), at.code, at.province, at.city, at.foreignCityId)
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
        val codes = listOf("ID") + Locale.getISOCountries().filter { it != "ID" }.sortedWith(CountryNameComparator())
        spCountry.adapter = authSpinnerAdapter(codes.map { Locale("", it).getDisplayCountry(Locale("id", "ID")) })
        spProvince.adapter = authSpinnerAdapter(listOf(PROVINCE_HINT))
        spCity.adapter = authSpinnerAdapter(listOf(CITY_HINT))
        val provinces = Ref.ObjectRef<List<LocationProvinceOption>>().apply { element = emptyList() }
        val provinceNames = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        val picker = InternationalCityPicker(this, foreignCity) { `showRegisterDialog$selectedCountryCode`(codes, spCountry) }
        spCountry.onItemSelectedListener = CountrySelectionListener(
            Ref.ObjectRef<String>().apply { element = "ID" }, picker, codes, spCountry, v.findViewById(ids[1]), spProvince,
            v.findViewById(ids[3]), spCity, v.findViewById(ids[5]), if (ids[7] != 0) v.findViewById(ids[7]) else TextView(this),
        )
        spProvince.onItemSelectedListener = SimpleItemSelectedListener {
            if (it > 0 && spCity.tag != it - 1) `showRegisterDialog$bindCities`(provinces, this, CITY_HINT, spCity, it - 1)
        }
        val useCurrent = v.findViewById<TextView>(ids[8])
        val prefill = PrefillCurrentLocation(useCurrent, this, dlg, error, spCountry, codes, provinceNames, spProvince, provinces, spCity, picker)
        useCurrent.setOnClickListener { prefill() }
        lifecycleScope.launch { ProvinceLoader(provinces, provinceNames, this@MainActivity, PROVINCE_HINT, spProvince, CITY_HINT, spCity).load() }
        return {
            val code = `showRegisterDialog$selectedCountryCode`(codes, spCountry)
            val p = spProvince.selectedItemPosition
            when {
                code == "ID" && (p <= 0 || spCity.selectedItemPosition <= 0) -> null
                code == "ID" -> LocationChoice(code, provinceNames.element[p - 1], spCity.selectedItem.toString(), null)
                foreignCity.text.isBlank() -> null
                else -> LocationChoice(code, "", picker.selected?.name ?: foreignCity.text.toString().trim(), picker.selected?.id)
            } ?: null.also { `showRegisterDialog$err$303`(error, "Pilih provinsi dan kota.") }
        }
    }

    internal fun authSpinnerAdapter(items: List<String>) =
        ArrayAdapter(this, R.layout.spinner_item_auth, items).apply { setDropDownViewResource(R.layout.spinner_item_auth) }

    /** Looks up the cities of the chosen foreign country as the user types into [input]. */
    internal class InternationalCityPicker(
        private val activity: MainActivity,
        private val input: AutoCompleteTextView,
        private val countryCode: () -> String,
    ) {
        internal var selected: InternationalCityOption? = null
        private var search: Job? = null

        init {
            input.setOnItemClickListener { parent, _, position, _ ->
                selected = parent.getItemAtPosition(position) as InternationalCityOption
            }
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val query = s.toString()
                    if (selected?.name == query) return
                    selected = null
                    search?.cancel()
                    search = activity.lifecycleScope.launch {
                        delay(300)
                        val r = withContext(Dispatchers.IO) { searchInternationalCities(countryCode(), query) }
                        if (r is ApiResult.Success && r.data.isNotEmpty()) {
                            input.setAdapter(ArrayAdapter(activity, R.layout.spinner_item_auth, r.data))
                            if (input.hasFocus()) input.showDropDown()
                        }
                    }
                }
            })
        }

        fun onCountryChanged() {
            search?.cancel()
            selected = null
            input.setText("")
        }
    }

    /** Asks for the code sent to the account's email; the entered code verifies it. */
    internal fun showVerifyDialog() {
        if (verifyEmailDialog?.isShowing == true) return
        val v = layoutInflater.inflate(R.layout.dialog_verify_email, null)
        val progress = v.findViewById<View>(R.id.veProgress)
        val inputSection = v.findViewById<View>(R.id.veInputSection)
        val status = v.findViewById<TextView>(R.id.veStatus)
        val cooldown = v.findViewById<TextView>(R.id.veCooldown)
        val subtitle = v.findViewById<TextView>(R.id.veSubtitle)
        val sendBtn = v.findViewById<View>(R.id.veSendBtn)
        val email = v.findViewById<EditText>(R.id.veEmail)
        email.setText(authViewModel.userProfile.value?.email ?: authViewModel.verifyOtpEmail.value)
        val dlg = PocAlertDialogBuilder(this).setView(v).create()
        verifyEmailDialog = dlg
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
                text.isEmpty() -> showForgotPasswordDialogErr(status, if (email.tag == null) "Email wajib diisi." else "Masukkan kode OTP.")
                email.tag == null -> send(text)
                else -> authViewModel.verifyEmailOtp(text)
            }
        }
        cooldown.setOnClickListener { (email.tag as? String)?.let { send(it) } }
        v.findViewById<View>(R.id.veClose).setOnClickListener { dlg.dismiss() }
        val job = lifecycleScope.launch {
            authViewModel.authState.collect { if (it is AuthState.Error) showForgotPasswordDialogErr(status, it.message) }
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
        val address = email.tag as? String ?: email.text.toString().trim()
        progress.visibility = View.GONE
        status.visibility = View.GONE
        inputSection.visibility = View.VISIBLE
        subtitle.text = "Kode OTP telah dikirim ke $address. Periksa kotak masuk atau folder Spam, lalu masukkan kodenya."
        email.tag = address
        email.setText("")
        email.hint = "Kode OTP"
        email.inputType = InputType.TYPE_CLASS_NUMBER
        (sendBtn as? TextView)?.text = "Verifikasi"
        activity.showForgotPasswordDialogStartResendCountdown(activity.verifyResendTimer, cooldown, 60)
    }

    /** Shows why the account is blocked and takes an appeal, signed with the password typed in the login dialog. */
    internal fun showAppealDialog(email: String, message: String, appealStatus: String) {
        val v = layoutInflater.inflate(R.layout.dialog_appeal, null)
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
        val dlg = PocAlertDialogBuilder(this).setTitle("Halo $name, lengkapi lokasi Anda").setView(v)
            .setCancelable(false).create()
        forcedLocationDialog = dlg
        val location = bindLocationFields(v, dlg, error, R.id.forcedLocationCountry, R.id.forcedLocationProvinceLabel,
            R.id.forcedLocationProvince, R.id.forcedLocationCityLabel, R.id.forcedLocationCity,
            R.id.forcedLocationForeignCityLayout, R.id.forcedLocationForeignCity, 0, R.id.forcedLocationUseCurrent)
        submit.setOnClickListener {
            val at = location() ?: return@setOnClickListener
            submit.isEnabled = false
            error.visibility = View.GONE
            authViewModel.saveLocationPrivacy("manual", at.province, at.city)
            lifecycleScope.launch {
                authViewModel.locationPrivacyBusy.first { !it }
                val failed = authViewModel.locationPrivacyError.value
                submit.isEnabled = true
                if (failed != null) {
                    authViewModel.consumeLocationPrivacyError()
                    showForgotPasswordDialogErr(error, failed)
                } else {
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
            stopPocRadioAndAwait()
            authViewModel.logout()
        }
    }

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
    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {}

    internal fun showUpdateRequiredDialog(message: String) {}

    internal fun maybeShowNextPublicAnnouncement() {}

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----
        internal const val PROVINCE_HINT = "Pilih provinsi"
        internal const val CITY_HINT = "Pilih kota"

        internal fun `showRegisterDialog$err$303`(view: TextView, message: String) {
            view.text = message
            view.visibility = View.VISIBLE
        }

        internal fun `showRegisterDialog$selectedCountryCode`(codes: List<String>, spCountry: Spinner): String =
            codes.getOrElse(spCountry.selectedItemPosition) { "ID" }

        /** Indonesia picks its province and city from lists; another country types a city it looks up. */
        internal fun `showRegisterDialog$updateLocationFields`(
            provinceLabel: TextView, spProvince: Spinner, cityLabel: TextView, spCity: Spinner,
            foreignCityLayout: TextInputLayout, hint: TextView, codes: List<String>, spCountry: Spinner,
        ) {
            val local = `showRegisterDialog$selectedCountryCode`(codes, spCountry) == "ID"
            val shown = if (local) View.VISIBLE else View.GONE
            provinceLabel.visibility = shown
            spProvince.visibility = shown
            cityLabel.visibility = shown
            spCity.visibility = shown
            foreignCityLayout.visibility = if (local) View.GONE else View.VISIBLE
            hint.text = if (local) "Pilih provinsi dan kota Anda." else "Ketik nama kota, lalu pilih dari daftar."
        }

        /** Fills the city spinner with the cities of province [provinceIndex]; the spinner's tag keeps the index. */
        internal fun `showRegisterDialog$bindCities`(
            provinces: Ref.ObjectRef<List<LocationProvinceOption>>, activity: MainActivity, cityHint: String,
            spCity: Spinner, provinceIndex: Int,
        ) {
            val cities = provinces.element.getOrNull(provinceIndex)?.cities ?: return
            spCity.adapter = activity.authSpinnerAdapter(listOf(cityHint) + cities)
            spCity.tag = provinceIndex
        }

        /** Selects the country, province and city of the device's current location. */
        internal fun `showRegisterDialog$prefillFromCurrentLocation`(
            useCurrent: TextView, activity: MainActivity, dialog: AlertDialog, error: TextView?, spCountry: Spinner,
            codes: List<String>, provinceNames: Ref.ObjectRef<List<String>>, spProvince: Spinner,
            provinces: Ref.ObjectRef<List<LocationProvinceOption>>, spCity: Spinner, picker: InternationalCityPicker,
        ) {
            val label = useCurrent.text
            useCurrent.isEnabled = false
            useCurrent.text = "Mencari lokasi…"
            activity.lifecycleScope.launch {
                val at = activity.application.locationOnceOrNull()
                useCurrent.isEnabled = true
                useCurrent.text = label
                if (!dialog.isShowing) return@launch
                if (at == null || at.city.isBlank()) {
                    error?.let { `showRegisterDialog$err$303`(it, "Lokasi saat ini tidak ditemukan. Pilih secara manual.") }
                    return@launch
                }
                val code = codes.firstOrNull {
                    it.equals(at.country, true) || Locale("", it).getDisplayCountry(Locale("id", "ID")).equals(at.country, true) ||
                        Locale("", it).getDisplayCountry(Locale.ENGLISH).equals(at.country, true)
                } ?: "ID"
                if (code != `showRegisterDialog$selectedCountryCode`(codes, spCountry)) picker.onCountryChanged()
                spCountry.setSelection(codes.indexOf(code))
                val p = provinceNames.element.indexOfFirst { it.equals(at.province, true) }
                if (code != "ID" || p < 0) return@launch
                spProvince.setSelection(p + 1)
                `showRegisterDialog$bindCities`(provinces, activity, CITY_HINT, spCity, p)
                spCity.setSelection(provinces.element[p].cities.indexOfFirst { it.equals(at.city, true) } + 1)
            }
        }

        // ---- radio home: channel info and list ----

        // ---- people around the radio ----

        // ---- settings ----

        // ---- channel administration ----
    }
}
