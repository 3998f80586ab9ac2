/*
 * Every signed-in path (password, device binding, registration, approved number code) ends in
 * completeLogin, which saves the session before syncing the profile. refreshProfileState then
 * derives the user, name and locationRequired flows from whatever the store holds. Screens watch
 * action-state flows that follow one pattern: a busy state is set first, then it is replaced by a
 * success message or the server's message with isError set, and a consume method clears it.
 * Setters launch into viewModelScope without waiting, so they are cancelled with the view model,
 * and each write to the store comes before the value is pushed to the radio.
 */
package id.landefen.free.data

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.landefen.free.data.approveNumberCode as approveNumberCodeResult
import id.landefen.free.data.deleteAdminChannelLogo as deleteAdminChannelLogoResult
import id.landefen.free.data.inspectNumberCode as inspectNumberCodeResult
import id.landefen.free.data.loadAdminChannel as loadAdminChannelResult
import id.landefen.free.data.loadChannelActivity as loadChannelActivityResult
import id.landefen.free.net.AdminChannel
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.AnnouncementItem
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.ApiResult
import id.landefen.free.net.ChannelActivityEntry
import id.landefen.free.net.ChannelBanEntry
import id.landefen.free.net.ChannelMemberEntry
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodeChallenge
import id.landefen.free.net.DeviceCodePreview
import id.landefen.free.net.DeviceLoginCandidate
import id.landefen.free.net.LinkedAccount
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.LoginResult
import id.landefen.free.net.RakomApi
import id.landefen.free.net.changePassword as changePasswordRequest
import id.landefen.free.net.checkEmailExists
import id.landefen.free.net.confirmChangeEmail as confirmChangeEmailRequest
import id.landefen.free.net.deleteAccount as deleteAccountRequest
import id.landefen.free.net.deleteAvatarRequest
import id.landefen.free.net.deviceLoginLookup
import id.landefen.free.net.deviceLoginRequest
import id.landefen.free.net.getAuthorizedArray
import id.landefen.free.net.getLinkedAccounts
import id.landefen.free.net.getPublicAnnouncements
import id.landefen.free.net.loginRequest
import id.landefen.free.net.logoutRequest
import id.landefen.free.net.register
import id.landefen.free.net.requestChangeEmail
import id.landefen.free.net.resendVerificationRequest
import id.landefen.free.net.setCustomId as setCustomIdRequest
import id.landefen.free.net.setDmEnabled
import id.landefen.free.net.submitBanAppeal
import id.landefen.free.net.updateBio
import id.landefen.free.net.updateName
import id.landefen.free.net.uploadAdminChannelLogo
import id.landefen.free.net.uploadAvatar
import id.landefen.free.net.updateLocation
import id.landefen.free.net.verifyEmail
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sign-in, account, settings and channel-administration state for the screens. Requests that need
 * the session go through [runAuthedRequest]; the settings are the [UserDataStore] flows, and the
 * tone and VOX settings are also applied live to [PttManager].
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The single source for session, profile and settings; every read of the token, profile or
     * login status goes through it.
     */
    internal val store = UserDataStore(app)

    /**
     * Sign-in screens follow this; most sign-in methods set Loading synchronously before their
     * coroutine starts, so the busy state shows before any request.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState
    /**
     * Written only by refreshProfileState, and non-null only while the store reports a session.
     */
    private val _loggedInUser = MutableStateFlow<String?>(null)
    val loggedInUser: StateFlow<String?> = _loggedInUser
    /**
     * Holds the store's profile as of the last refreshProfileState, not the server's latest copy.
     */
    internal val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile: StateFlow<UserProfile?> = _userProfile
    /**
     * Derived in refreshProfileState from serverNeedsLocation and the stored profile's location
     * fields.
     */
    private val _locationRequired = MutableStateFlow(false)
    /** True while the signed-in account has no location, or the server asks for one. */
    val locationRequired: StateFlow<Boolean> = _locationRequired
    /**
     * The needsLocation flag from the last login or profile sync. It only takes effect at the next
     * refreshProfileState, and logout resets it so the next account does not inherit it.
     */
    private var serverNeedsLocation = false
    /**
     * Filled by lookupDeviceLogin and cleared by completeLogin, so it is null after any successful
     * sign-in.
     */
    private val _deviceLoginCandidate = MutableStateFlow<DeviceLoginCandidate?>(null)
    /** The account this device is bound to, offered for a one-tap login while signed out. */
    val deviceLoginCandidate: StateFlow<DeviceLoginCandidate?> = _deviceLoginCandidate
    /**
     * Loaded once at start-up by loadPublicAnnouncements, with "once" items the user already saw
     * filtered out.
     */
    private val _publicAnnouncements = MutableStateFlow<List<AnnouncementItem>>(emptyList())
    val publicAnnouncements: StateFlow<List<AnnouncementItem>> = _publicAnnouncements
    /**
     * Each profile action replaces this whole value, so an older message never survives a new
     * request.
     */
    private val _profileActionState = MutableStateFlow(ProfileActionState())
    /** Profile edits: name, bio, custom id, photo, email, password and account deletion. */
    val profileActionState: StateFlow<ProfileActionState> = _profileActionState
    /**
     * Both statuses are rebuilt only from a successful profile sync and keep their defaults until
     * then.
     */
    private val _nameChangeStatus = MutableStateFlow(NameChangeStatus())
    val nameChangeStatus: StateFlow<NameChangeStatus> = _nameChangeStatus
    private val _customIdStatus = MutableStateFlow(CustomIdStatus())
    val customIdStatus: StateFlow<CustomIdStatus> = _customIdStatus

    /** A session cleared in the store (logout, or ended by the server) clears the signed-in name before this turns false. */
    val isVerified = store.isVerified
        .onEach { if (_loggedInUser.value != null && !store.isLoggedIn()) refreshProfileState() }
        .setting(false)
    /**
     * The email and send time of the last verification code; the send time stays 0 until
     * resendVerification or setVerifyOtpSentAt stores one.
     */
    val verifyOtpEmail = store.verifyOtpEmail.setting(null)
    val verifyOtpSentAt = store.verifyOtpSentAt.setting(0L)
    val keepScreenOn = store.keepScreenOn.setting(false)
    val keepScreenOnWhileTalking = store.keepScreenOnWhileTalking.setting(true)
    val hidePttButton = store.hidePttButton.setting(false)
    val hideMessageButton = store.hideMessageButton.setting(false)
    /**
     * These defaults are only what readers see before the store's first emission; after that the
     * stored values win.
     */
    val hwPttEnabled = store.hwPttEnabled.setting(false)
    val hwPttKeycode = store.hwPttKeyCode.setting(0)
    val hwPttOpenApp = store.hwPttOpenAppInBackground.setting(false)
    /**
     * A sensitivity of 0.5 and a hang time of 800 ms until the stored values arrive.
     */
    val voxSensitivity = store.voxSensitivity.setting(0.5f)
    val voxHangMs = store.voxHangMs.setting(800)
    /**
     * Changes only after setDmEnabled's server call succeeds, because the local write happens in
     * that branch.
     */
    val dmEnabled = store.dmEnabled.setting(true)
    /**
     * Set when the server refuses a DM change and cleared only by consumeDmEnabledError.
     */
    private val _dmEnabledError = MutableStateFlow<String?>(null)
    val dmEnabledError: StateFlow<String?> = _dmEnabledError

    /**
     * pushLocationToServerWithRetry compares the mode against "manual" to decide which province
     * and city it sends.
     */
    val locationMode = store.locationMode.setting(UserDataStore.LOCATION_MODE_REAL)
    /**
     * Set true synchronously by saveLocationPrivacy, before its coroutine runs.
     */
    internal val _locationPrivacyBusy = MutableStateFlow(false)
    val locationPrivacyBusy: StateFlow<Boolean> = _locationPrivacyBusy
    internal val _locationPrivacyError = MutableStateFlow<String?>(null)
    val locationPrivacyError: StateFlow<String?> = _locationPrivacyError
    /**
     * Written by collectRealLocationOrNull on a fix, or by detectLocation's GPS hint when no fix
     * arrives in time.
     */
    private val _locationDetectedText = MutableStateFlow("")
    val locationDetectedText: StateFlow<String> = _locationDetectedText
    /**
     * Filled once by init's second coroutine, independently of the session.
     */
    private val _locationOptions = MutableStateFlow<List<LocationProvinceOption>>(emptyList())
    val locationOptions: StateFlow<List<LocationProvinceOption>> = _locationOptions

    /**
     * The channel being administered. Mode, profile, reaction and private-talk saves replace it
     * with the server's reply; lock, rank and logo changes reload it; logout clears it.
     */
    private val _adminChannel = MutableStateFlow<AdminChannel?>(null)
    val adminChannel: StateFlow<AdminChannel?> = _adminChannel
    private val _adminChannelActionState = MutableStateFlow(AdminChannelActionState())
    /** Channel settings saves: mode, profile, reactions, private talk, lock, logo, ranks. */
    val adminChannelActionState: StateFlow<AdminChannelActionState> = _adminChannelActionState
    /**
     * Separate action states keep a member or ban message from overwriting a channel-settings
     * message shown elsewhere.
     */
    private val _memberActionState = MutableStateFlow(AdminChannelActionState())
    /** User search and the channel's blacklist. */
    val memberActionState: StateFlow<AdminChannelActionState> = _memberActionState
    private val _channelMemberActionState = MutableStateFlow(AdminChannelActionState())
    /** Adding and removing a channel's staff and members. */
    val channelMemberActionState: StateFlow<AdminChannelActionState> = _channelMemberActionState
    private val _userSearchResults = MutableStateFlow<List<AdminUserSearchResult>>(emptyList())
    val userSearchResults: StateFlow<List<AdminUserSearchResult>> = _userSearchResults
    private val _channelMembers = MutableStateFlow<List<ChannelMemberEntry>>(emptyList())
    val channelMembers: StateFlow<List<ChannelMemberEntry>> = _channelMembers
    private val _channelMembersState = MutableStateFlow(ChannelMembersState())
    val channelMembersState: StateFlow<ChannelMembersState> = _channelMembersState
    /**
     * The channel number and role currently held in _channelMembers. For example, moving from (5,
     * "admin") to (5, "member") empties the list first, so admin rows never show under the member
     * tab.
     */
    private var membersKey: Pair<Int, String>? = null
    /**
     * Replaced only by a successful loadChannelBans; a failed load keeps the previous list.
     */
    private val _channelBans = MutableStateFlow<List<ChannelBanEntry>>(emptyList())
    val channelBans: StateFlow<List<ChannelBanEntry>> = _channelBans
    /**
     * Cleared on logout and at the start of every loadLinkedAccounts call.
     */
    private val _linkedAccounts = MutableStateFlow<List<LinkedAccount>>(emptyList())
    val linkedAccounts: StateFlow<List<LinkedAccount>> = _linkedAccounts

    /**
     * The order matters. refreshProfileState publishes the stored session without any network
     * call, then the profile is synced (signed in) or a device-bound account is looked up (signed
     * out), and only then are announcements fetched. Location options load in their own coroutine
     * so they do not wait for this chain.
     */
    init {
        viewModelScope.launch {
            refreshProfileState()
            if (store.isLoggedIn()) syncUserProfile() else lookupDeviceLogin()
            loadPublicAnnouncements()
        }
        viewModelScope.launch { _locationOptions.value = RakomApi.getPublicLocationOptions().data }
    }

    /**
     * SharingStarted.Eagerly keeps the store flow collected for the view model's whole life, so
     * value stays current with no UI collector; initial is what readers see before the first
     * stored value arrives.
     */
    private fun <T> Flow<T>.setting(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /**
     * The returned Job lets a caller wait for or cancel the work; clearing the view model cancels
     * it.
     */
    private fun save(block: suspend () -> Unit): Job = viewModelScope.launch { block() }

    // ---- sign-in ----

    fun resetState() { _authState.value = AuthState.Idle }

    /**
     * The typed email feeds signIn, which uses it for Blocked or Unverified when the server's
     * error carries no email.
     */
    fun login(email: String, password: String) = signIn(email) { loginRequest(email, password, it) }

    /** Signs in as [deviceLoginCandidate], the account this device is bound to. */
    fun loginWithDevice() = signIn("") { deviceLoginRequest(androidId(), it) }

    /**
     * Unlike signIn, success ends in Registered. completeLogin still runs to store the session and
     * sync the profile, but its Success or Unverified result is discarded.
     */
    fun register(
        name: String, email: String, password: String,
        countryCode: String, province: String, city: String, foreignCityId: Long?,
    ) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            // Waits up to LOCATION_TIMEOUT_MS for a location; if none arrives, the device info
            // carries LocationResult.unknown() instead.
            val device = deviceInfo(requiredLocationOrNull())
            _authState.value = when (val r = RakomApi.register(name, email, password, countryCode, province, city, foreignCityId, device)) {
                is ApiResult.Success -> {
                    val d = r.data
                    // The registration reply is repacked as a LoginResult so registration shares
                    // completeLogin's session path.
                    completeLogin(
                        LoginResult(d.email, d.name, d.isVerified, d.locationText, d.accessToken, d.refreshToken, d.wsToken,
                            d.accessExpiresAt, needsLocation = d.needsLocation),
                        device,
                    )
                    AuthState.Registered(d.email)
                }
                is ApiResult.Error -> AuthState.Error(r.message)
            }
        }
    }

    /** [AuthState.Success] with [EMAIL_FOUND] when [email] has an account, else [AuthState.EmailNotFound]. */
    fun checkEmail(email: String) {
        // A separate state from Loading, set before the coroutine starts.
        _authState.value = AuthState.CheckingEmail
        viewModelScope.launch {
            // Only success with exists true yields Success(EMAIL_FOUND). EmailNotFound carries the
            // address trimmed and lower-cased, the same normalization used for the other states
            // and for stored verification emails.
            _authState.value = when (val r = checkEmailExists(email)) {
                is ApiResult.Success ->
                    if (r.data.exists) AuthState.Success(EMAIL_FOUND) else AuthState.EmailNotFound(email.trim().lowercase())
                is ApiResult.Error -> AuthState.Error(r.message)
            }
        }
    }

    /** Sends a new verification code to an unverified account, which then starts its cooldown. */
    fun resendVerification(email: String, password: String) = viewModelScope.launch {
        // No Loading state is set first. On success the normalized email and the current time are
        // stored, and verifyOtpEmail and verifyOtpSentAt pick them up.
        _authState.value = when (val r = resendVerificationRequest(email, password)) {
            is ApiResult.Success -> {
                store.setVerifyOtpEmail(email.trim().lowercase())
                store.setVerifyOtpSentAt(System.currentTimeMillis())
                AuthState.VerificationSent(email.trim().lowercase())
            }
            is ApiResult.Error -> AuthState.Error(r.message)
        }
    }

    /** Verifies the signed-in account's email with the code sent to it; [isVerified] turns true. */
    fun verifyEmailOtp(otp: String) = viewModelScope.launch {
        // The target email is read from the store when the request runs. markVerified runs before
        // the sync, so isVerified turns true even if the sync then fails.
        when (val r = runAuthedRequest { RakomApi.verifyEmail(it, otp, store.verifyOtpEmail.first()) }) {
            is ApiResult.Success -> { markVerified(); syncUserProfile() }
            is ApiResult.Error -> _authState.value = AuthState.Error(r.message)
        }
    }

    /**
     * Uses the credentials directly with no stored session, so it works for a blocked account that
     * cannot sign in.
     */
    fun submitAppeal(email: String, password: String, message: String) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            _authState.value = when (val r = RakomApi.submitBanAppeal(email, password, message)) {
                is ApiResult.Success -> AuthState.AppealSent(email.trim().lowercase())
                is ApiResult.Error -> AuthState.Error(r.message)
            }
        }
    }

    /**
     * The server logout is sent before clearing, because it needs the stored refresh token; its
     * result is not checked. Admin and linked-account state is reset before refreshProfileState so
     * the signed-out screens show none of it. The device candidate is looked up last, so the
     * one-tap login can be offered.
     */
    suspend fun logout() {
        logoutRequest(store.getRefreshToken())
        store.clearSession()
        serverNeedsLocation = false
        _adminChannel.value = null
        _linkedAccounts.value = emptyList()
        refreshProfileState()
        _authState.value = AuthState.Idle
        lookupDeviceLogin()
    }

    /**
     * Skips the location wait and sends device info without coordinates.
     */
    suspend fun createNumberLogin(): ApiResult<DeviceCodeChallenge> = DeviceCodeApi.create(deviceInfo(null), "poc")

    /** Finishes a number-code login that another device approved. */
    suspend fun completeNumberLogin(login: LoginResult) {
        // Runs in the caller's scope and sets the final state directly, with no Loading step.
        _authState.value = completeLogin(login, deviceInfo(requiredLocationOrNull()))
    }

    /**
     * Both run with this device's own session, on the device that approves another's login.
     */
    suspend fun inspectNumberCode(code: String): ApiResult<DeviceCodePreview> =
        runAuthedRequest { inspectNumberCodeResult(it, code) }

    suspend fun approveNumberCode(preview: DeviceCodePreview): ApiResult<Unit> =
        runAuthedRequest { approveNumberCodeResult(it, preview) }

    /**
     * Loading is set synchronously, then the coroutine waits up to LOCATION_TIMEOUT_MS for a
     * location before calling. A blocked error wins over unverified when both flags are set, and
     * appealStatus falls back to "none".
     */
    private fun signIn(email: String, call: suspend (DeviceInfo) -> ApiResult<LoginResult>) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            val device = deviceInfo(requiredLocationOrNull())
            _authState.value = when (val r = call(device)) {
                is ApiResult.Success -> completeLogin(r.data, device)
                is ApiResult.Error -> when {
                    r.blocked -> AuthState.Blocked(r.email ?: email, r.message, r.appealStatus ?: "none")
                    r.unverified -> AuthState.Unverified(r.email ?: email, r.message)
                    else -> AuthState.Error(r.message)
                }
            }
        }
    }

    /** Stores the session and the server's profile; an unverified account goes on to verify its email. */
    private suspend fun completeLogin(r: LoginResult, device: DeviceInfo?): AuthState {
        // The session must be saved before syncUserProfile, which checks store.isLoggedIn and
        // reads the stored token through runAuthedRequest.
        store.saveSession(r, device)
        _deviceLoginCandidate.value = null
        serverNeedsLocation = r.needsLocation
        syncUserProfile()
        // Returns the state rather than setting it, so each caller decides whether it is shown.
        return if (r.isVerified) AuthState.Success(r.name)
        else AuthState.Unverified(r.email, "Email belum diverifikasi. Masukkan kode yang dikirim ke ${r.email}.")
    }

    private suspend fun lookupDeviceLogin() {
        // Any failure, including no bound account, sets null and replaces a previous candidate.
        _deviceLoginCandidate.value = (deviceLoginLookup(androidId()) as? ApiResult.Success)?.data
    }

    /**
     * orEmpty gives an empty id when the platform returns null.
     */
    private fun androidId(): String =
        Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * Null when no location arrives within LOCATION_TIMEOUT_MS; the timeout cancels the lookup.
     */
    private suspend fun requiredLocationOrNull(): LocationResult? =
        withTimeoutOrNull(LOCATION_TIMEOUT_MS) { getApplication<Application>().requiredLocation() }

    private fun deviceInfo(location: LocationResult?): DeviceInfo {
        // Callers without a location still send full device info, with unknown location fields.
        val l = location ?: LocationResult.unknown()
        return DeviceInfo(androidId(), Build.VERSION.RELEASE.orEmpty(), Build.BRAND, Build.MODEL,
            l.latitude, l.longitude, l.fullAddress, l.city, l.province, l.country)
    }

    // ---- session and profile ----

    suspend fun getAccessToken(): String? = store.getAccessToken()

    suspend fun markVerified() { store.setIsVerified(true) }

    suspend fun setVerifyOtpEmail(email: String) { store.setVerifyOtpEmail(email) }

    suspend fun setVerifyOtpSentAt(ms: Long) { store.setVerifyOtpSentAt(ms) }

    /**
     * Runs [block] with the stored access token; on a 401 the session is refreshed once through
     * [SessionRefreshCoordinator] and [block] runs again with the new token. A session the server
     * ended for good is cleared, as the radio's [PttManager.dmApiCall] does.
     */
    internal suspend fun <T> runAuthedRequest(block: suspend (String) -> ApiResult<T>): ApiResult<T> {
        // A missing token becomes an empty string, so a signed-out call still goes out and gets
        // the server's refusal.
        val first = block(store.getAccessToken().orEmpty())
        // Only a 401 triggers a refresh; successes and every other error go straight back to the
        // caller.
        if (first !is ApiResult.Error || first.statusCode != 401) return first
        return when (SessionRefreshCoordinator.refresh(store)) {
            // The block runs again once with the newly stored token, and its result is returned
            // even if it is another 401, so this cannot loop.
            SessionRefreshCoordinator.Outcome.Success -> block(store.getAccessToken().orEmpty())
            is SessionRefreshCoordinator.Outcome.Permanent -> {
                // The radio is flagged too, and refreshProfileState clears the signed-in name. The
                // caller gets the original 401.
                store.clearSession()
                PttManager.clearSessionAndFlagExpired()
                refreshProfileState()
                first
            }
            is SessionRefreshCoordinator.Outcome.Transient -> first
        }
    }

    /** Takes the server's profile into the store, then updates the profile, user and location flows. */
    suspend fun syncUserProfile() {
        // When signed out, the request is skipped, but refreshProfileState still runs so the flows
        // match the store.
        if (store.isLoggedIn()) {
            val r = runAuthedRequest { dmProfileResult(it) }
            // On failure the stored profile and the name and custom-id statuses keep their
            // previous values.
            if (r is ApiResult.Success) {
                store.updateProfileFromServer(r.data)
                serverNeedsLocation = r.data.needsLocation
                with(r.data) {
                    _nameChangeStatus.value = NameChangeStatus(nameChangeLimit, nameChangeUnlimited, nameChangeRemaining)
                    // Nullable server booleans count as true only when exactly true; a missing
                    // code becomes an empty string.
                    _customIdStatus.value = CustomIdStatus(customIdActive == true, customIdCanSet == true, code.orEmpty(), customIdExpireAt, customIdLifetime == true)
                }
            }
        }
        // Runs whether or not the sync succeeded.
        refreshProfileState()
    }

    private suspend fun refreshProfileState() {
        // The login check comes from the store, not from _loggedInUser, so a session cleared
        // elsewhere is picked up here.
        val loggedIn = store.isLoggedIn()
        val p = store.getUserProfile()
        _userProfile.value = p
        // The profile name comes first, then the saved name; a signed-out state is always null
        // whatever the store holds.
        _loggedInUser.value = if (loggedIn) p?.name ?: store.getSavedName() else null
        // The && clauses bind tighter than ||. A profile with blank city, province and address and
        // coordinates 0.0, 0.0 counts as having no location; any one filled field, or a non-zero
        // coordinate, counts as having one.
        val noLocation = p == null || p.city.isBlank() && p.province.isBlank() && p.fullAddress.isBlank() &&
            p.latitude == 0.0 && p.longitude == 0.0
        _locationRequired.value = loggedIn && (serverNeedsLocation || noLocation)
    }

    private suspend fun loadPublicAnnouncements() {
        // A failed fetch returns early and keeps the previous list, which is empty at start-up.
        val items = (getPublicAnnouncements() as? ApiResult.Success)?.data ?: return
        val seen = store.getSeenPublicMessageIds()
        // Only "once" items are hidden, when the server marks them seen or their id is in the
        // locally stored set; items in other modes always stay.
        _publicAnnouncements.value = items.filterNot { it.mode == "once" && (it.seen || it.id in seen) }
    }

    // ---- settings ----

    fun setKeepScreenOn(enabled: Boolean) = save { store.setKeepScreenOn(enabled) }
    fun setKeepScreenOnWhileTalking(enabled: Boolean) = save { store.setKeepScreenOnWhileTalking(enabled) }
    fun setHidePttButton(hide: Boolean) = save { store.setHidePttButton(hide) }
    fun setHideMessageButton(hide: Boolean) = save { store.setHideMessageButton(hide) }
    fun setHwPttEnabled(enabled: Boolean) = save { store.setHwPttEnabled(enabled) }
    /**
     * Unlike the plain display toggles above, this is also pushed live to PttHardwareBridge.
     */
    fun setHwPttOpenApp(enabled: Boolean) = save {
        store.setHwPttOpenApp(enabled)
        PttHardwareBridge.setOpenApp(enabled)
    }

    /**
     * The keycode goes to the store first, then to the radio and the hardware bridge, so all three
     * agree.
     */
    fun setHwPttKeycode(keycode: Int) = save {
        store.setHwPttKeycode(keycode)
        PttManager.hwPttKeycode = keycode
        PttHardwareBridge.setHwKeycode(keycode)
    }

    /**
     * The radio takes the value read back from the store rather than the argument, so PttManager
     * holds exactly what was stored.
     */
    fun setVoxSensitivity(value: Float) = save {
        store.setVoxSensitivity(value)
        PttManager.voxSensitivity = store.getVoxSensitivity()
        applyVox()
    }

    fun setVoxHangMs(ms: Int) = save {
        store.setVoxHangMs(ms)
        PttManager.voxHangMs = store.getVoxHangMs()
        applyVox()
    }

    /**
     * Unlike sensitivity and hang time, the radio takes the argument directly here, not a value
     * read back from the store.
     */
    fun setVoxEnabled(enabled: Boolean) = save {
        store.setVoxEnabled(enabled)
        PttManager.voxEnabled = enabled
        applyVox()
    }

    /**
     * Sends all three VOX values at once, with sensitivity converted through
     * voxThresholdFromSensitivity. Each VOX setter calls this, so the audio engine always receives
     * a complete configuration.
     */
    private fun applyVox() = with(PttManager) {
        audio.setVoxConfig(voxEnabled, voxThresholdFromSensitivity(voxSensitivity), voxHangMs)
    }

    /** Saves "terima Direct Message" on the server, then locally; a refusal shows in [dmEnabledError]. */
    fun setDmEnabled(enabled: Boolean) = save {
        // The local setting is written only after the server accepts; on refusal dmEnabled keeps
        // its old value and the message goes to dmEnabledError.
        when (val r = runAuthedRequest { RakomApi.setDmEnabled(it, enabled) }) {
            is ApiResult.Success -> store.setDmEnabledLocal(enabled)
            is ApiResult.Error -> _dmEnabledError.value = r.message
        }
    }

    fun consumeDmEnabledError() { _dmEnabledError.value = null }

    /**
     * Each tone setter follows the same order: store, read back into PttManager, then push that
     * value to the audio engine.
     */
    fun saveMeEndToneFile(file: String) = save {
        store.setMeEndToneFile(file)
        PttManager.meEndToneFile = store.getMeEndToneFile()
        PttManager.audio.setMeEndToneFile(PttManager.meEndToneFile)
    }

    fun saveRemoteEndToneFile(file: String) = save {
        store.setRemoteEndToneFile(file)
        PttManager.remoteEndToneFile = store.getRemoteEndToneFile()
        PttManager.audio.setRemoteEndToneFile(PttManager.remoteEndToneFile)
    }

    /**
     * The intro setters each change one field but reapply the whole intro configuration through
     * applyPttIntro.
     */
    fun savePttIntroFile(file: String) = save {
        store.setPttIntroFile(file)
        PttManager.pttIntroFile = store.getPttIntroFile()
        applyPttIntro()
    }

    fun savePttIntroEnabled(enabled: Boolean) = save {
        store.setPttIntroEnabled(enabled)
        PttManager.pttIntroEnabled = store.getPttIntroEnabled()
        applyPttIntro()
    }

    fun savePttIntroSendRemote(enabled: Boolean) = save {
        store.setPttIntroSendRemote(enabled)
        PttManager.pttIntroSendRemote = store.getPttIntroSendRemote()
        applyPttIntro()
    }

    /**
     * The volume is read back from the store before it reaches PttManager and the audio engine.
     */
    fun saveMeEndToneVolume(volume: Float) = save {
        store.setMeEndToneVolume(volume)
        PttManager.meEndToneVolume = store.getMeEndToneVolume()
        PttManager.audio.setMeEndToneVolume(PttManager.meEndToneVolume)
    }

    fun saveRemoteEndToneVolume(volume: Float) = save {
        store.setRemoteEndToneVolume(volume)
        PttManager.remoteEndToneVolume = store.getRemoteEndToneVolume()
        PttManager.audio.setRemoteEndToneVolume(PttManager.remoteEndToneVolume)
    }

    /** The intro plays at the start tone's volume, so it is applied again too. */
    fun saveStartToneVolume(volume: Float) = save {
        store.setStartToneVolume(volume)
        PttManager.startToneVolume = store.getStartToneVolume()
        PttManager.audio.setStartToneVolume(PttManager.startToneVolume)
        applyPttIntro()
    }

    /** Read by the radio when it plays the headset's start tone. */
    fun saveHeadsetPttToneVolume(volume: Float) = save {
        // Only the PttManager field changes; no audio-engine call is made here.
        store.setHeadsetPttToneVolume(volume)
        PttManager.headsetPttToneVolume = store.getHeadsetPttToneVolume()
    }

    /**
     * Reads all four intro values from PttManager, so every field must be set there before this
     * call.
     */
    private fun applyPttIntro() = with(PttManager) {
        audio.setPttIntro(pttIntroEnabled, pttIntroSendRemote, pttIntroFile, startToneVolume)
    }

    // ---- profile ----

    fun updateName(name: String) = profileAction("Nama disimpan.") { RakomApi.updateName(it, name) }
    /**
     * Each action re-syncs the profile on success, which refreshes the name limits and custom-id
     * status from the server.
     */
    fun updateBio(bio: String) = profileAction("Bio disimpan.") { RakomApi.updateBio(it, bio) }
    fun setCustomId(customId: String) = profileAction("ID Khusus disimpan.") { setCustomIdRequest(it, customId) }
    /** [imageDataUri] is a `data:image/...;base64,` URI. */
    fun uploadAvatar(imageDataUri: String) = profileAction("Foto profil diperbarui.") { RakomApi.uploadAvatar(it, imageDataUri) }
    fun deleteAvatar() = profileAction("Foto profil dihapus.") { deleteAvatarRequest(it) }
    fun changePassword(old: String, new: String) = profileAction("Kata sandi diubah.") { changePasswordRequest(it, old, new) }

    /** Sends a code to [email]; [confirmChangeEmail] then moves the account to it. */
    fun requestChangeEmail(email: String) =
        profileAction("Kode OTP dikirim ke ${email.trim().lowercase()}.", email.trim().lowercase()) { RakomApi.requestChangeEmail(it, email) }
    /**
     * Success clears pendingEmail, because only requestChangeEmail passes one.
     */
    fun confirmChangeEmail(otp: String) = profileAction("Email diubah.") { confirmChangeEmailRequest(it, otp) }

    /** Deletes the account on the server, then ends the session here. */
    fun deleteAccount(password: String) = profileAction("Akun dihapus.", after = { logout() }) { deleteAccountRequest(it, password) }

    /**
     * Clears only the message and error flag, keeping pendingEmail for the code-entry step.
     */
    fun consumeProfileMessage() = _profileActionState.update { it.copy(message = null, isError = false) }

    /** Runs [request] with the profile state busy; on success [after] runs (by default the profile is synced again). */
    private fun <T> profileAction(
        done: String, pendingEmail: String = "", after: suspend () -> Unit = { syncUserProfile() },
        request: suspend (String) -> ApiResult<T>,
    ) = save {
        // The busy state wipes any earlier message. after runs before the final state is set, so
        // busy stays shown during the re-sync or logout.
        _profileActionState.value = ProfileActionState(busy = true)
        _profileActionState.value = when (val r = runAuthedRequest(request)) {
            is ApiResult.Success -> { after(); ProfileActionState(message = done, pendingEmail = pendingEmail) }
            is ApiResult.Error -> ProfileActionState(message = r.message, isError = true)
        }
    }

    // ---- location ----

    /** Busy until [applyLocationPrivacy] has stored the choice and pushed it to the server. */
    fun saveLocationPrivacy(mode: String, province: String, city: String) {
        // Set before launching, so the busy state shows before the coroutine starts.
        _locationPrivacyBusy.value = true
        viewModelScope.launch { applyLocationPrivacy(mode, province, city) }
    }

    /**
     * Clears only the message; the busy flag is left as it is.
     */
    fun consumeLocationPrivacyError() { _locationPrivacyError.value = null }

    /** Reads the device's location for [locationDetectedText]. */
    fun detectLocation() = save {
        // On a fix the text is already set inside collectRealLocationOrNull; a timeout or no fix
        // shows the GPS hint instead.
        if (collectRealLocationOrNull() == null) {
            _locationDetectedText.value = "Lokasi asli belum terdeteksi. Pastikan GPS aktif."
        }
    }

    /**
     * Shows the non-blank parts as "city, province", or the full address when both are blank. For
     * example, a blank city with a province P gives just "P".
     */
    internal suspend fun collectRealLocationOrNull(): LocationResult? =
        withTimeoutOrNull(LOCATION_TIMEOUT_MS) { getApplication<Application>().locationOnceOrNull() }?.also { l ->
            _locationDetectedText.value = listOf(l.city, l.province).filter { it.isNotBlank() }.joinToString(", ")
                .ifBlank { l.fullAddress }
        }

    /**
     * Sends the location choice to the server, retrying a network or server failure; any other
     * refusal, or the last failure, shows in [locationPrivacyError].
     */
    internal suspend fun pushLocationToServerWithRetry(mode: String, real: LocationResult?, province: String, city: String) {
        // In manual mode the typed province and city are sent as the shown location; otherwise the
        // detected ones are. The raw detected fields are sent in both modes.
        val manual = mode == "manual"
        // The loop always runs at least once, so this value is always replaced.
        var result: ApiResult<Unit> = ApiResult.Error("")
        for (attempt in 1..LOCATION_PUSH_ATTEMPTS) {
            result = runAuthedRequest { token ->
                RakomApi.updateLocation(
                    token, mode, "", if (manual) province else real?.province.orEmpty(),
                    if (manual) city else real?.city.orEmpty(), null, real?.fullAddress.orEmpty(),
                    real?.province.orEmpty(), real?.city.orEmpty(), real?.district.orEmpty(), real?.village.orEmpty(),
                    real?.latitude, real?.longitude, real?.accuracy, "",
                )
            }
            // A success ends the loop at once.
            val error = result as? ApiResult.Error ?: break
            // Retries only on a network error or a 5xx status; a missing status counts as 0. A 400
            // stops at once, while a 503 is retried.
            if (!error.network && (error.statusCode ?: 0) < 500) break
            // The wait grows with each attempt: 1 s after the first failure, 2 s after the second,
            // and none after the last, so at most 3 s of delay in total.
            if (attempt < LOCATION_PUSH_ATTEMPTS) delay(attempt * 1_000L)
        }
        // Success re-syncs the profile, which updates serverNeedsLocation and so can clear
        // locationRequired.
        when (result) {
            is ApiResult.Success -> syncUserProfile()
            is ApiResult.Error -> _locationPrivacyError.value = result.message
        }
    }

    // ---- channel administration ----

    fun loadAdminChannel(number: Int) = save {
        // A failure leaves _adminChannel as it was and shows the message on the channel action
        // state.
        when (val r = runAuthedRequest { loadAdminChannelResult(it, number) }) {
            is ApiResult.Success -> _adminChannel.value = r.data
            is ApiResult.Error -> _adminChannelActionState.value = AdminChannelActionState(message = r.message, isError = true)
        }
    }

    /**
     * Both request and onSuccess are passed as lambdas; the server's updated channel replaces
     * _adminChannel.
     */
    fun updateAdminChannelMode(
        number: Int, mode: String, maxUsers: Int, privateKey: String, keyTtlDays: Int,
        bargeMode: String, bargeSafeMs: Int, bargeOverDuration: Boolean,
    ) = channelAction("Mode channel disimpan.", {
        updateAdminChannelModeResult(it, number, mode, maxUsers, privateKey, keyTtlDays, bargeMode, bargeSafeMs, bargeOverDuration)
    }) { _adminChannel.value = it }

    fun updateAdminChannelProfile(number: Int, name: String, info: String, reactionsEnabled: Boolean) =
        channelAction("Profil channel disimpan.", {
            updateAdminChannelProfileResult(it, number, name.trim(), info.trim(), reactionsEnabled)
        }) { _adminChannel.value = it }

    fun updateAdminChannelReactions(number: Int, enabled: Boolean) =
        channelAction(if (enabled) "Reaksi diaktifkan." else "Reaksi dimatikan.", {
            updateAdminChannelReactionsResult(it, number, enabled)
        }) { _adminChannel.value = it }

    fun updateAdminChannelPrivateTalk(number: Int, key: String, clear: Boolean) =
        channelAction(if (clear) "Kunci bicara privat dihapus." else "Kunci bicara privat disimpan.", {
            updateAdminChannelPrivateTalkResult(it, number, key, clear)
        }) { _adminChannel.value = it }

    /**
     * This action and the next three reload the whole channel instead of using the reply.
     * loadAdminChannel launches its own coroutine, so the success message is set before the reload
     * finishes.
     */
    fun setAdminChannelLock(number: Int, locked: Boolean, reason: String, forceMove: Boolean) =
        channelAction(if (locked) "Channel dikunci." else "Kunci channel dibuka.", {
            setAdminChannelLockResult(it, number, locked, reason, forceMove)
        }) { loadAdminChannel(number) }

    fun swapChannelRanks(number: Int) =
        channelAction("Urutan admin ditukar.", { swapChannelRanksResult(it, number) }) { loadAdminChannel(number) }

    fun uploadAdminChannelLogo(number: Int, jpegBytes: ByteArray) =
        channelAction("Logo channel diperbarui.", { RakomApi.uploadAdminChannelLogo(it, jpegBytes, number) }) { loadAdminChannel(number) }

    fun deleteAdminChannelLogo(number: Int) =
        channelAction("Logo channel dihapus.", { deleteAdminChannelLogoResult(it, number) }) { loadAdminChannel(number) }

    /**
     * Returns the result to the caller; no flow here is updated.
     */
    suspend fun loadChannelActivity(number: Int): ApiResult<List<ChannelActivityEntry>> =
        runAuthedRequest { loadChannelActivityResult(it, number) }

    fun consumeAdminChannelMessage() = _adminChannelActionState.update { it.copy(message = null, isError = false) }

    fun consumeMemberActionMessage() = _memberActionState.update { it.copy(message = null, isError = false) }

    /** A blank query clears the results. */
    fun searchUsers(query: String, channelNumber: Int?) = save {
        // A blank query clears the results without a request; any other query is trimmed before
        // sending.
        if (query.isBlank()) {
            _userSearchResults.value = emptyList()
            return@save
        }
        when (val r = runAuthedRequest { searchUsersResult(it, query.trim(), channelNumber) }) {
            is ApiResult.Success -> _userSearchResults.value = r.data
            is ApiResult.Error -> _memberActionState.value = AdminChannelActionState(message = r.message, isError = true)
        }
    }

    /** Loads the channel's members of [role]; rows of the same list stay shown while it reloads. */
    fun loadMembers(number: Int, role: String, roleLabel: String) = save {
        // Switching channel or role empties the list first; reloading the same pair keeps its rows
        // visible with isLoading set.
        val key = number to role
        if (membersKey != key) {
            membersKey = key
            _channelMembers.value = emptyList()
        }
        _channelMembersState.value = ChannelMembersState(_channelMembers.value, isLoading = true)
        // Fetches the whole roster and filters by role here, so one request serves every role tab.
        when (val r = runAuthedRequest { RakomApi.getChannelRoster(it, number) }) {
            is ApiResult.Success -> {
                _channelMembers.value = r.data.filter { it.role == role }
                _channelMembersState.value = ChannelMembersState(_channelMembers.value)
            }
            is ApiResult.Error -> _channelMembersState.value =
                ChannelMembersState(_channelMembers.value, error = "Gagal memuat ${roleLabel.lowercase()}: ${r.message}")
        }
    }

    /**
     * addChannelMemberResult(number, userId, role) is passed as the request itself. On success the
     * member list for that role is reloaded.
     */
    fun addChannelMember(number: Int, userId: Int, role: String, roleLabel: String) =
        adminAction(_channelMemberActionState, "$roleLabel ditambahkan.", addChannelMemberResult(number, userId, role)) {
            loadMembers(number, role, roleLabel)
        }

    fun removeChannelMember(number: Int, userId: Int, role: String, roleLabel: String) =
        adminAction(_channelMemberActionState, "$roleLabel dihapus.", { removeChannelMemberResult(it, number, userId) }) {
            loadMembers(number, role, roleLabel)
        }

    /**
     * Missing JSON fields take optInt and optString defaults, 0 and an empty string, rather than
     * failing the row.
     */
    fun loadChannelBans(number: Int) = save {
        val r = runAuthedRequest { token ->
            RakomApi.getAuthorizedArray("${ApiConfig.BASE_URL}/api/admin/channels/$number/bans", token) {
                ChannelBanEntry(it.optInt("userId"), it.optString("name"), it.optString("email"), it.optString("code"), it.optString("reason"))
            }
        }
        // A failure keeps the old ban list and shows on the member action state, shared with user
        // search.
        when (r) {
            is ApiResult.Success -> _channelBans.value = r.data
            is ApiResult.Error -> _memberActionState.value = AdminChannelActionState(message = r.message, isError = true)
        }
    }

    /**
     * On success the ban list is reloaded so the new entry shows.
     */
    fun addChannelBan(number: Int, userId: Int, reason: String) =
        adminAction(_memberActionState, "Pengguna masuk daftar hitam channel.", addChannelBanResult(number, userId, reason)) {
            loadChannelBans(number)
        }

    /** The accounts linked to [userId] (the same device or number), for the speaker sheet. */
    fun loadLinkedAccounts(userId: Int) = save {
        // Emptied first so another user's accounts never show while this one loads; any failure
        // leaves it empty.
        _linkedAccounts.value = emptyList()
        _linkedAccounts.value = (runAuthedRequest { RakomApi.getLinkedAccounts(it, userId) } as? ApiResult.Success)?.data.orEmpty()
    }

    /**
     * Sends every channel-settings action to _adminChannelActionState.
     */
    private fun <T> channelAction(done: String, request: suspend (String) -> ApiResult<T>, onSuccess: (T) -> Unit) =
        adminAction(_adminChannelActionState, done, request, onSuccess)

    /** Runs [request] with [state] busy, then shows [done] or the server's refusal on it. */
    private fun <T> adminAction(
        state: MutableStateFlow<AdminChannelActionState>, done: String,
        request: suspend (String) -> ApiResult<T>, onSuccess: (T) -> Unit,
    ) = save {
        // The busy state replaces any earlier message. onSuccess runs before the success message
        // is set, so reloads it starts are already under way.
        state.value = AdminChannelActionState(busy = true)
        state.value = when (val r = runAuthedRequest(request)) {
            is ApiResult.Success -> {
                onSuccess(r.data)
                AdminChannelActionState(message = done)
            }
            is ApiResult.Error -> AdminChannelActionState(message = r.message, isError = true)
        }
    }

    companion object {
        /** The check-email reply for an address that has an account. */
        const val EMAIL_FOUND = "__email_found__"
        /**
         * Bounds each wait for a location, both during sign-in and in detectLocation.
         */
        private const val LOCATION_TIMEOUT_MS = 12_000L
        /**
         * The number of tries pushLocationToServerWithRetry makes before it reports the last
         * failure.
         */
        private const val LOCATION_PUSH_ATTEMPTS = 3
    }
}
