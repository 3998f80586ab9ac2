/*
 * A process-wide singleton that owns the radio's control connection and all the state the screens
 * observe, exposed as read-only views over private mutable flows. Public actions check the current
 * state, send a request through the PttClient held in client, and often start a timeout job. The
 * answer arrives on a PttClient.Callbacks method, which updates the flows and cancels that job.
 * init must run before store is touched, since store is lateinit. Many fields are volatile because
 * callbacks come from the client's threads while actions come from the UI and from jobs on scope.
 */
package id.landefen.free.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log
import id.landefen.free.PokeEntryLastAtDescending
import id.landefen.free.audio.AudioEngine
import id.landefen.free.audio.PttAudioMode
import id.landefen.free.data.applyLocationPrivacy as persistLocationPrivacy
import id.landefen.free.data.reportUser as submitUserReport
import id.landefen.free.data.setAudioProcess as persistAudioProcess
import id.landefen.free.data.setStereoCapture as persistStereoCapture
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.ApiResult
import id.landefen.free.net.PttClient
import id.landefen.free.net.PttEndpoint
import id.landefen.free.net.RakomApi
import id.landefen.free.net.dmConversations
import id.landefen.free.net.getServers
import id.landefen.free.net.getWsToken
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * State and actions of the radio: the control connection, channels, talk, the members heard, and
 * the in-channel social, DM and friend state the screens observe. The `fun PttManager.x()` files
 * in this package are the bodies of the jobs launched here.
 */
object PttManager : PttClient.Callbacks {
    private const val TAG = "PttManager"
    /**
     * Answer codes in onTalkResponse: TALK_OK grants the floor and TALK_BUSY puts the request in
     * the busy wait; any other code is treated as a refusal.
     */
    private const val TALK_OK = 2
    private const val TALK_BUSY = 1
    /**
     * Cap for the reconnect backoff. scheduleReconnect doubles the wait from 1 s and hits this cap
     * on the fifth attempt.
     */
    private const val MAX_BACKOFF_MS = 15_000L

    // ── Infrastructure ───────────────────────────────────────────────────────

    @Volatile internal var appContext: Context? = null
    /**
     * Assigned in init; reading it before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var store: UserDataStore
    /**
     * Created together with the object, but it gets a context only in init, through attachContext.
     */
    val audio = AudioEngine()
    /**
     * With a SupervisorJob, a failing job does not cancel its siblings. Nothing here cancels the
     * scope itself; stop cancels only the individual jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Idempotent for one application; a new application context (a new process under test) re-attaches. */
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        // Compares the application context by identity, so a second call for the same application
        // returns early and the callbacks are installed only once.
        if (appContext === app) return
        appContext = app
        store = UserDataStore(app)
        audio.attachContext(app)
        // If the engine stops capture by itself while transmitting, talk is released so the
        // transmit flags and the server state follow.
        audio.onCaptureStopped = { if (transmitting) releaseTalk() }
        // A Bluetooth headset hang-up toggles hardware talk, just like a press of the bound key in
        // toggle mode.
        audio.onBluetoothHeadsetHangup = { toggleHardwareTalkFromService() }
        // VOX starts talk only when VOX is on, no calibration is running and no talk is already
        // requested.
        audio.onVoxVoiceStart = {
            if (voxEnabled && !voxCalibrating && !talkRequested) requestTalk(TalkSource.VOX)
        }
        // Silence ends talk only when VOX started it, so the VOX monitor never cuts off a screen
        // or hardware press.
        audio.onVoxSilence = { if (talkRequested && talkSource == TalkSource.VOX) releaseTalk() }
        // The end of remote audio and the display timeout both clear the speaker header through
        // the same replaceable job.
        audio.onRemoteAudioFinished = { launchHeaderRemoteClear(it) }
        audio.onDisplayTimeout = { launchHeaderRemoteClear(it) }
        // Settings load on scope, so init returns without waiting for storage.
        scope.launch { loadAudioSettings() }
    }

    /** Falls from 0.33 at sensitivity 0 to 0.03 at 1; the default 0.5 gives the engine's 0.18. */
    fun voxThresholdFromSensitivity(sensitivity: Float): Float = 0.33f - 0.30f * sensitivity.coerceIn(0f, 1f)

    /**
     * Sends the current micGain field to the engine; setMicGain calls it right after updating the
     * field.
     */
    fun applyEffectiveMicGain() = audio.setMicGain(micGain)

    // ── Connection lifecycle ─────────────────────────────────────────────────

    sealed class TokenResult {
        // Carries the ws-token from a successful request.
        data class Token(val value: String) : TokenResult()
        // The session is gone: either the refresh was refused for good, or a 401 came back even
        // after a refresh.
        object SessionInvalid : TokenResult()
        // Any error other than 401, or a refresh that failed transiently, with its message.
        data class NetworkError(val message: String) : TokenResult()
    }

    /**
     * Single source of the connection state. onStateChange publishes the client's reports, and
     * scheduleReconnect and stop set it directly.
     */
    internal val _connState = MutableStateFlow(PttConnectionState.OFFLINE)
    val connState: StateFlow<PttConnectionState> = _connState.asStateFlow()
    /**
     * The live client, null after stop. Callers take it into a local (as requestTalk does) or use
     * a safe call, because another thread may replace it.
     */
    @Volatile internal var client: PttClient? = null
    /**
     * Guards against overlapping connect attempts; auth success, scheduleReconnect and stop clear
     * it.
     */
    internal val connecting = AtomicBoolean(false)
    /**
     * True while the radio should stay up. Once stop or endByServer clears it, scheduleReconnect
     * does nothing.
     */
    @Volatile internal var userWantsActive = false
    /**
     * The channel the server confirmed, set only in enteredChannel; it is -1 before the first
     * login. _channel can run ahead of it while a switch is pending.
     */
    @Volatile internal var activeChannel = -1
    /**
     * Start time of the current connect attempt, 0 when none; auth success, reconnect and stop
     * reset it.
     */
    @Volatile internal var connectAttemptStartedAt = 0L
    @Volatile internal var currentAttemptEndpoint: PttEndpoint? = null
    /**
     * onAuthOk sets this flag and zeroes sessionInvalidStreak in the same step.
     */
    @Volatile internal var lastAttemptAuthed = false
    @Volatile internal var sessionInvalidStreak = 0
    /** Seconds [onAuthFailedRecovery] waits; grows with each refused login. */
    @Volatile internal var authFailRecoveryAttempt = 0
    /**
     * Exponent for the backoff; onAuthOk resets it, so the next drop starts again at 1 s.
     */
    @Volatile private var reconnectAttempt = 0
    /**
     * Each job slot holds at most one running job: every launcher cancels the previous job before
     * storing the new one.
     */
    @Volatile internal var reconnectJob: Job? = null
    @Volatile internal var heartbeatJob: Job? = null
    @Volatile internal var locationJob: Job? = null
    @Volatile internal var watchdogJob: Job? = null
    /**
     * Invoked by endByServer when the server ends the session; when it is null, that step is
     * skipped.
     */
    @Volatile internal var onStopRequested: (() -> Unit)? = null

    internal val _serviceStartError = MutableStateFlow<String?>(null)
    val serviceStartError: StateFlow<String?> = _serviceStartError.asStateFlow()
    /**
     * The error is one-shot: the UI reads it and clears it here so it is not shown twice.
     */
    fun consumeServiceStartError() { _serviceStartError.value = null }

    /**
     * Short route label for the UI, built by updateTransportStatus; it is empty when no attempt is
     * known.
     */
    private val _transportStatus = MutableStateFlow("")
    val transportStatus: StateFlow<String> = _transportStatus.asStateFlow()
    /**
     * Built lazily by selectTransportEndpoint. stop empties it, so the server list is fetched
     * again on the next start.
     */
    @Volatile private var transportCandidates: List<PttEndpoint> = emptyList()
    /**
     * Index into transportCandidates, advanced by rotateTransportCandidate and wrapped by the list
     * size.
     */
    @Volatile private var transportIndex = 0
    /** Set once a direct socket authenticated; the reconnects then stay on it. */
    @Volatile private var directSocketFallback = false

    /** Ends the link and reconnects after a backoff that grows with each attempt until a login succeeds. */
    internal fun scheduleReconnect(reason: String) {
        if (!userWantsActive) return
        Log.w(TAG, "reconnect: $reason")
        heartbeatJob?.cancel()
        locationJob?.cancel()
        // Talk is released first, so capture stops and the transmit flags reset before the link
        // drops.
        if (talkRequested || transmitting) releaseTalk()
        audio.stopVoxMonitor()
        // The client is aborted but stays assigned; only stop sets it to null.
        client?.abortForReconnect()
        // Clearing the guard lets the delayed attempt start a fresh connect.
        connecting.set(false)
        connectAttemptStartedAt = 0L
        _connState.value = PttConnectionState.CONNECTING
        // Backoff example: attempts 0 to 3 wait 1, 2, 4 and 8 s, attempt 4 waits 15 s (16 s
        // capped), and every later attempt also waits 15 s because the shift stops at 4.
        val backoffMs = minOf(MAX_BACKOFF_MS, 1000L shl minOf(reconnectAttempt++, 4))
        // Replacing the job means losses in quick succession leave only the latest scheduled
        // reconnect pending.
        reconnectJob?.cancel()
        reconnectJob = scope.launch { scheduleReconnect(backoffMs) }
    }

    /** A ws-token for the control link; a 401 refreshes the session once through [SessionRefreshCoordinator]. */
    internal suspend fun obtainFreshWsToken(): TokenResult {
        // A missing access token is sent as an empty string, and the server decides.
        var result = RakomApi.getWsToken(store.getAccessToken().orEmpty())
        // Only a 401 triggers a refresh; any other error goes straight to the final mapping.
        if (result is ApiResult.Error && result.statusCode == 401) {
            when (val outcome = SessionRefreshCoordinator.refresh(store)) {
                // After a successful refresh the request is retried exactly once; a second 401
                // becomes SessionInvalid below.
                SessionRefreshCoordinator.Outcome.Success -> result = RakomApi.getWsToken(store.getAccessToken().orEmpty())
                is SessionRefreshCoordinator.Outcome.Permanent -> return TokenResult.SessionInvalid
                is SessionRefreshCoordinator.Outcome.Transient -> return TokenResult.NetworkError(outcome.message)
            }
        }
        return when (result) {
            is ApiResult.Success -> TokenResult.Token(result.data)
            is ApiResult.Error ->
                if (result.statusCode == 401) TokenResult.SessionInvalid else TokenResult.NetworkError(result.message)
        }
    }

    /** The WebSocket first, then the direct sockets the server lists, in their order. */
    internal suspend fun selectTransportEndpoint(): PttEndpoint {
        // The list is built once per start. A failed getServers gives an empty server list, and
        // then the WebSocket is the only candidate.
        if (transportCandidates.isEmpty()) {
            val servers = (getServers() as? ApiResult.Success)?.data.orEmpty()
            // Servers with a blank host or a port of 0 or less are dropped, and the rest are
            // sorted by their order field. For example, orders 2 and 1 become the socket for order
            // 1 and then the one for order 2, both after the WebSocket.
            transportCandidates = listOf<PttEndpoint>(PttEndpoint.WebSocket(ApiConfig.WS_URL)) +
                servers.filter { it.host.isNotBlank() && it.port > 0 }.sortedBy { it.order }
                    .map { PttEndpoint.DirectSocket(it.host, it.port) }
        }
        // The modulo keeps a stale index valid: with three candidates, index 4 selects the second
        // one.
        return transportCandidates[transportIndex % transportCandidates.size]
    }

    internal fun rotateTransportCandidate() {
        // With a single candidate the index stays put, so a lone WebSocket is tried again each
        // time.
        if (transportCandidates.size > 1) transportIndex = (transportIndex + 1) % transportCandidates.size
    }

    /**
     * True only while the endpoint being tried is a direct socket; a WebSocket attempt reports
     * false even after a direct login.
     */
    internal fun isDirectSocketFallbackActive(): Boolean =
        directSocketFallback && currentAttemptEndpoint is PttEndpoint.DirectSocket

    internal fun updateTransportStatus(
        ep: PttEndpoint? = currentAttemptEndpoint,
        authed: Boolean = client?.isLoggedIn == true,
    ) {
        // A direct socket shows only the first label of its host, so a.b.c shows as "DS a"; a null
        // endpoint clears the status and returns.
        val route = when (ep) {
            is PttEndpoint.WebSocket -> "WS"
            is PttEndpoint.DirectSocket -> "DS " + ep.host.substringBefore('.')
            null -> return run { _transportStatus.value = "" }
        }
        // Before authentication an ellipsis is added, as in "WS…"; once authed, " + UDP" is
        // appended while the client reports UDP as active.
        _transportStatus.value = when {
            !authed -> "$route…"
            client?.isUdpActive == true -> "$route + UDP"
            else -> route
        }
    }

    /** While a heartbeat waits for its echo, its age is shown once it exceeds the last latency. */
    internal fun pollInflightLatency() {
        // This only raises latencyMs, never lowers it; the next onLatency sets the measured value.
        // With 120 ms shown and a heartbeat unanswered for 400 ms, 400 is shown.
        val ms = client?.inflightLatencyMs() ?: 0
        if (ms > _latencyMs.value) _latencyMs.value = ms
    }

    /**
     * A null profile yields null rather than an empty object.
     */
    internal fun buildDeviceInfoJson(profile: UserProfile?): JSONObject? = profile?.let {
        JSONObject()
            .put("android_id", it.androidId)
            .put("android_version", it.androidVersion)
            .put("brand", it.brand)
            .put("model", it.model)
    }

    /** Manual mode sends the chosen names; real mode the cached or, with [useFreshGps], a fresh fix. */
    internal suspend fun buildLocationJson(useFreshGps: Boolean = false, includeTimestamp: Boolean = true): JSONObject? {
        // Manual mode never touches GPS or the cache, and both names blank means there is nothing
        // to send.
        if (store.getLocationMode() == "manual") {
            val city = store.getManualCity()
            val prov = store.getManualProvince()
            if (city.isBlank() && prov.isBlank()) return null
            // For example, city Bogor and province Jawa Barat give loc "Bogor, Jawa Barat"; with
            // only the province set, loc is "Jawa Barat".
            return JSONObject().put("mode", "manual").put("city", city).put("prov", prov)
                .put("loc", listOf(city, prov).filter { it.isNotBlank() }.joinToString(", "))
        }
        val ctx = appContext
        // A fresh fix is taken only when asked for and after init has run. It also refreshes the
        // cache, and a failed cache write is ignored.
        val fresh = if (useFreshGps && ctx != null) {
            DeviceInfoHelper.getLocation(ctx)?.also { runCatching { store.saveRealLocationCache(it) } }
        } else null
        // Without a fresh fix the cached fix is used, however old it is; with neither, the result
        // is null.
        val loc = fresh ?: store.getRealLocationCache() ?: return null
        // acc is in whole metres as DeviceInfoHelper truncated it, and ts is the send time, not
        // the time of the fix.
        return JSONObject().put("mode", "real").put("lat", loc.latitude).put("lng", loc.longitude)
            .put("city", loc.city).put("prov", loc.province).put("loc", loc.fullAddress).put("acc", loc.accuracy)
            .apply { if (includeTimestamp) put("ts", System.currentTimeMillis()) }
    }

    internal fun buildConnectionStatusJson(): JSONObject? {
        val ctx = appContext ?: return null
        val json = JSONObject()
        // registerReceiver with a null receiver only returns the sticky battery intent; it
        // registers nothing.
        ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { b ->
            val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // The scale is floored at 1 so the division cannot be by zero; level 45 of scale 50
            // gives 90 percent.
            val scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
            val status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A missing level (-1) leaves bat out entirely; a full battery counts as charging.
            if (level >= 0) {
                json.put("bat", JSONObject().put("percent", level * 100 / scale).put(
                    "charging",
                    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
                ))
            }
        }
        // The network type is best effort: exceptions are swallowed, and transports other than
        // Wi-Fi or cellular leave nt out.
        runCatching {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            when {
                caps == null -> Unit
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> json.put("nt", "wifi")
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> json.put("nt", "cell")
            }
        }
        // Can be an empty object when neither battery nor network is known.
        return json
    }

    /** Turns the radio off: no reconnect, the link closed, talk released, the channel state cleared. */
    fun stop() {
        // Cleared first, so a connection loss caused by the teardown below cannot schedule a
        // reconnect.
        userWantsActive = false
        listOf(reconnectJob, heartbeatJob, locationJob, watchdogJob, channelResponseJob, talkResponseJob, scanJob)
            .forEach { it?.cancel() }
        // Talk is released before disconnecting, while the client can still send talkOff.
        if (talkRequested || transmitting) releaseTalk()
        clearBusyTalk(false)
        client?.disconnect()
        // With client null, the later actions that use a safe call do nothing until a new client
        // exists.
        client = null
        connecting.set(false)
        connectAttemptStartedAt = 0L
        currentAttemptEndpoint = null
        // Forgetting the candidates and the fallback makes the next start fetch the server list
        // again and begin with the WebSocket.
        transportCandidates = emptyList()
        transportIndex = 0
        directSocketFallback = false
        audio.stopVoxMonitor()
        audio.stopPlayback()
        _connState.value = PttConnectionState.OFFLINE
        _members.value = emptyList()
        _activeSpeaker.value = 0
        cancelAllHeaderJobs()
        _scanning.value = false
        _bargers.value = emptySet()
        _bargerNames.value = emptyMap()
        // Clears the private-conversation flows the same way a server leave event does.
        onPrivateConversationLeft()
        // Passes null and false explicitly, because the defaults would read the endpoint and login
        // state that stop is clearing.
        updateTransportStatus(null, false)
    }

    // ── Talk ─────────────────────────────────────────────────────────────────

    @Volatile internal var talkRequested = false
    /**
     * Set only by a TALK_OK answer. clearBusyTalk uses "requested but not granted" to tell a
     * waiting request from granted talk.
     */
    @Volatile internal var talkGranted = false
    /** Capture should run: talk was granted and not released. */
    @Volatile internal var transmitting = false
    /**
     * Who started the current talk. The VOX, screen and hardware release paths end only talk that
     * they started.
     */
    @Volatile internal var talkSource = TalkSource.NONE
    /**
     * talkStartJob runs talkNow after a grant and talkResponseJob times out an unanswered request;
     * cancelPendingTalkStart clears both.
     */
    @Volatile internal var talkStartJob: Job? = null
    @Volatile internal var talkResponseJob: Job? = null
    /**
     * Set on a grant and cleared by cancelPendingTalkStart.
     */
    @Volatile internal var headsetStartToneActive = false
    @Volatile private var busyJob: Job? = null
    @Volatile private var talkClockJob: Job? = null
    /**
     * While calibrating, VOX starts neither talk nor its monitor.
     */
    @Volatile private var voxCalibrating = false
    /**
     * Blocks resumeVoxIfIdle while a DM voice note is recording.
     */
    @Volatile private var dmVoiceRecording = false

    /**
     * Mirrors the transmit state for the UI; setTransmitActive also starts and stops the talk
     * clock.
     */
    internal val _transmitActive = MutableStateFlow(false)
    val transmitActive: StateFlow<Boolean> = _transmitActive.asStateFlow()
    internal val _talkElapsedMs = MutableStateFlow(0L)
    val talkElapsedMs: StateFlow<Long> = _talkElapsedMs.asStateFlow()
    /**
     * The talk limit in ms, taken from safeMs in onChannelBargeConfig.
     */
    private val _channelTalkLimitMs = MutableStateFlow(0)
    val channelTalkLimitMs: StateFlow<Int> = _channelTalkLimitMs.asStateFlow()
    private val _unverifiedTalkLimit = MutableStateFlow(false)
    val unverifiedTalkLimit: StateFlow<Boolean> = _unverifiedTalkLimit.asStateFlow()
    internal val _channelBusy = MutableStateFlow(false)
    val channelBusy: StateFlow<Boolean> = _channelBusy.asStateFlow()
    /**
     * One buffer slot lets tryEmit succeed from any thread without suspending. Replay is 0, so a
     * signal sent with no collector is lost.
     */
    private val _transmitStopSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val transmitStopSignal: SharedFlow<Unit> = _transmitStopSignal.asSharedFlow()

    /**
     * Read straight from the engine; these getters add no state of their own.
     */
    val audioLevel: StateFlow<Float> get() = audio.level
    val voxMicLevel: StateFlow<Float> get() = audio.micLevel

    /** Asks the server for the floor; the answer comes to [onTalkResponse]. */
    private fun requestTalk(source: TalkSource): Boolean {
        val c = client
        // Refused while no client exists, while not connected, or while self is silenced; the
        // caller gets false and nothing changes.
        if (c == null || _connState.value != PttConnectionState.CONNECTED || _selfSilenced.value) return false
        // One request at a time: a second press while a request is pending or active is ignored.
        if (talkRequested) return false
        // The VOX monitor stays off for the whole talk; resumeVoxIfIdle restarts it after a
        // release or a refusal.
        audio.stopVoxMonitor()
        // State is set before sending, so an answer racing back on the client's thread already
        // sees talkRequested.
        talkRequested = true
        talkSource = source
        talkGranted = false
        // A failed send rolls the state back and restores VOX, as if the request had never been
        // made.
        if (!c.talkOn()) {
            talkRequested = false
            talkSource = TalkSource.NONE
            resumeVoxIfIdle()
            return false
        }
        talkResponseJob?.cancel()
        // Times out the answer; onTalkResponse cancels this job when the answer arrives.
        talkResponseJob = scope.launch { talkResponseTimeout() }
        return true
    }

    /**
     * Entry point for the screen button; the Boolean result is dropped.
     */
    fun pressTalk() { requestTalk(TalkSource.SCREEN) }

    /**
     * Ends talk at whatever stage it reached: a pending request, a busy wait or active
     * transmission. With nothing active it only resets the flags, still emits transmitStopSignal
     * and may restart VOX.
     */
    fun releaseTalk() {
        talkRequested = false
        cancelPendingTalkStart()
        // The source is read before the reset because the choice of end tone depends on whether
        // hardware talk ended.
        val source = talkSource
        talkSource = TalkSource.NONE
        // Leaves the busy wait quietly, with no toast.
        if (_channelBusy.value) clearBusyTalk(false)
        if (transmitting) {
            transmitting = false
            // When the mic runs over Bluetooth, the Bluetooth route is kept, and the end tone is
            // told which route to play on.
            val bluetooth = audio.isBluetoothMicRoutingActive
            audio.stopCapture(releaseBluetoothRoute = !bluetooth)
            client?.talkOff()
            // Hardware talk with a PTT headset gets the headset end tone at headsetPttToneVolume;
            // everything else gets the normal end tone.
            if (source == TalkSource.HARDWARE && audio.hasPttHeadset()) {
                audio.playHeadsetEndTone(headsetPttToneVolume, bluetooth)
            } else {
                audio.playPttEndTone(bluetooth)
            }
        }
        talkGranted = false
        setTransmitActive(false)
        signalTransmitStopped()
        resumeVoxIfIdle()
    }

    /**
     * Cancels both the post-grant start and the answer timeout. releaseTalk calls it first, so
     * neither job can act after a release.
     */
    internal fun cancelPendingTalkStart() {
        talkStartJob?.cancel()
        talkStartJob = null
        talkResponseJob?.cancel()
        talkResponseJob = null
        headsetStartToneActive = false
    }

    internal fun setTransmitActive(on: Boolean) {
        // Only a real change touches the clock, so repeated calls with the same value leave a
        // running clock alone.
        if (_transmitActive.value == on) return
        _transmitActive.value = on
        talkClockJob?.cancel()
        if (on) {
            // The clock counts from elapsedRealtime at the grant, so wall-clock changes do not
            // affect it.
            talkClockJob = scope.launch { talkClock(SystemClock.elapsedRealtime()) }
        } else {
            // Switching off resets the shown elapsed time to 0 at once.
            _talkElapsedMs.value = 0L
        }
    }

    internal fun signalTransmitStopped() { _transmitStopSignal.tryEmit(Unit) }

    /**
     * Leaves the busy state. The busy job always stops, a request still waiting for the floor is
     * dropped, and notify adds the "channel in use" toast.
     */
    internal fun clearBusyTalk(notify: Boolean) {
        busyJob?.cancel()
        busyJob = null
        // When not busy there is nothing more to do, so no toast is shown either.
        if (!_channelBusy.value) return
        _channelBusy.value = false
        // Only a request that was not granted is dropped; granted talk goes on.
        if (talkRequested && !talkGranted) {
            talkRequested = false
            talkSource = TalkSource.NONE
            resumeVoxIfIdle()
        }
        if (notify) _toast.value = "Channel sedang dipakai, coba lagi nanti."
    }

    /**
     * A release ends only hardware-started talk, so a hardware key-up never stops talk started on
     * screen or by VOX.
     */
    fun setHardwareTalkFromService(on: Boolean) {
        if (on) requestTalk(TalkSource.HARDWARE) else if (talkRequested && talkSource == TalkSource.HARDWARE) releaseTalk()
    }

    /**
     * If hardware talk is requested it is released; otherwise it is requested, which fails while
     * another source holds talk.
     */
    fun toggleHardwareTalkFromService() = setHardwareTalkFromService(!(talkRequested && talkSource == TalkSource.HARDWARE))

    /**
     * Same rules as the hardware pair, for talk started on screen.
     */
    fun setInstantTalkFromForeground(on: Boolean) {
        if (on) requestTalk(TalkSource.SCREEN) else if (talkRequested && talkSource == TalkSource.SCREEN) releaseTalk()
    }

    fun toggleInstantTalkFromForeground() = setInstantTalkFromForeground(!(talkRequested && talkSource == TalkSource.SCREEN))

    /** While calibrating, the level monitor runs and VOX does not talk. */
    fun setVoxCalibrating(active: Boolean) {
        voxCalibrating = active
        if (active) {
            audio.stopVoxMonitor()
            // The level monitor replaces the VOX monitor, so levels show without starting talk.
            audio.startLevelMonitor()
        } else {
            audio.stopLevelMonitor()
            // Leaving calibration restores VOX only when all its other conditions hold.
            resumeVoxIfIdle()
        }
    }

    /**
     * The single place that restarts VOX. It needs VOX on, no calibration, no DM recording, no
     * pending talk and a live connection, so callers can invoke it after any change without
     * checking these themselves.
     */
    private fun resumeVoxIfIdle() {
        if (voxEnabled && !voxCalibrating && !dmVoiceRecording && !talkRequested &&
            _connState.value == PttConnectionState.CONNECTED
        ) audio.startVoxMonitor()
    }

    // ── Channels ─────────────────────────────────────────────────────────────

    internal val _channel = MutableStateFlow(0)
    /**
     * _channel is what the UI shows, and it moves ahead on a switch. activeChannel changes only in
     * enteredChannel, and revertToCurrentChannel copies it back on failure.
     */
    val channel: StateFlow<Int> = _channel.asStateFlow()
    /**
     * Direction of a pending navChannel request, 0 when none; cleared on entering a channel or on
     * failure.
     */
    @Volatile internal var pendingNavDir = 0
    @Volatile internal var channelResponseJob: Job? = null
    @Volatile private var scanJob: Job? = null
    internal val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    internal val lastChannelPersistMutex = Mutex()
    /**
     * Gives each persist request a higher version than the one before it.
     */
    internal val lastChannelPersistVersion = AtomicLong(0L)

    private val _channelsList = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val channelsList: StateFlow<List<ChannelInfo>> = _channelsList.asStateFlow()
    private val _channelTitle = MutableStateFlow("")
    val channelTitle: StateFlow<String> = _channelTitle.asStateFlow()
    private val _channelDescription = MutableStateFlow("")
    val channelDescription: StateFlow<String> = _channelDescription.asStateFlow()
    private val _channelGrace = MutableStateFlow(false)
    val channelGrace: StateFlow<Boolean> = _channelGrace.asStateFlow()
    /**
     * Reactions count as enabled until the server says otherwise.
     */
    private val _channelReactionsEnabled = MutableStateFlow(true)
    val channelReactionsEnabled: StateFlow<Boolean> = _channelReactionsEnabled.asStateFlow()
    private val _channelBargeProtected = MutableStateFlow(false)
    val channelBargeProtected: StateFlow<Boolean> = _channelBargeProtected.asStateFlow()
    private val _channelNumbers = MutableStateFlow<List<Int>>(emptyList())
    val channelNumbers: StateFlow<List<Int>> = _channelNumbers.asStateFlow()
    /**
     * Non-null while the key dialog should show; submit, cancel and entering a channel clear it.
     */
    private val _channelKeyRequest = MutableStateFlow<ChannelKeyRequest?>(null)
    val channelKeyRequest: StateFlow<ChannelKeyRequest?> = _channelKeyRequest.asStateFlow()

    /**
     * Null unless connected, so channel actions do nothing while offline or reconnecting.
     */
    private fun connectedClient(): PttClient? =
        client.takeIf { _connState.value == PttConnectionState.CONNECTED }

    /**
     * Each channel request replaces any running timeout, and the channel callbacks cancel it when
     * an answer comes.
     */
    private fun startChannelResponseTimeout() {
        channelResponseJob?.cancel()
        channelResponseJob = scope.launch { channelResponseTimeout() }
    }

    fun switchChannel(channel: Int) {
        val c = connectedClient() ?: return
        // Channel numbers start at 1; 0, negative numbers and the current channel are ignored.
        if (channel <= 0 || channel == activeChannel) return
        // The UI moves to the target before the answer; a failed send, or a later onChannelFailed,
        // moves it back.
        _channel.value = channel
        if (c.changeChannel(channel)) startChannelResponseTimeout() else revertToCurrentChannel()
    }

    fun navigateChannel(dir: Int) {
        val c = connectedClient() ?: return
        // The direction is kept for the answer and cleared again if the send fails.
        pendingNavDir = dir
        if (c.navChannel(activeChannel, dir)) startChannelResponseTimeout() else pendingNavDir = 0
    }

    fun scanChannel(dir: Int) {
        val c = connectedClient() ?: return
        // Raised before sending so the UI reacts at once, and lowered again if the send fails.
        _scanning.value = true
        if (!c.scanChannel(activeChannel, dir)) {
            _scanning.value = false
            return
        }
        startChannelResponseTimeout()
        scanJob?.cancel()
        // The no-argument scanChannel is the job body, a different function from this one; a new
        // scan replaces the old job.
        scanJob = scope.launch { scanChannel() }
    }

    /**
     * Starts scanning with direction 1 when idle, and stops scanning otherwise.
     */
    fun toggleScan() = if (_scanning.value) stopScan() else scanChannel(1)

    /**
     * Local only: it stops the job and the flag and sends nothing to the server.
     */
    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        _scanning.value = false
    }

    /**
     * Before any channel was entered, activeChannel is -1, which shows as 0.
     */
    internal fun revertToCurrentChannel() { _channel.value = activeChannel.coerceAtLeast(0) }

    fun requestChannelsList() { connectedClient()?.requestChannelsList() }

    fun submitChannelKey(key: String) {
        val req = _channelKeyRequest.value ?: return
        // The request is cleared before the connection check, so a key entered while disconnected
        // is dropped.
        _channelKeyRequest.value = null
        val c = connectedClient() ?: return
        // The UI moves to the locked channel while the key is checked; a refusal comes back
        // through onChannelKeyFailed.
        _channel.value = req.channel
        if (c.submitChannelKey(req.channel, req.uniq, key)) startChannelResponseTimeout() else revertToCurrentChannel()
    }

    fun cancelChannelKey() {
        _channelKeyRequest.value = null
        revertToCurrentChannel()
    }

    private fun persistChannel(channel: Int) {
        // Only real channel numbers are saved.
        if (channel <= 0) return
        // The version is taken on the caller's thread, so two quick switches get versions in call
        // order even if their jobs run out of order.
        val version = lastChannelPersistVersion.incrementAndGet()
        scope.launch { persistLastChannel(version, channel) }
    }

    /**
     * Common path for every channel entry (login, switch, forced move). It cancels pending channel
     * work, makes the channel current, wipes the old channel's members, speaker and moderation
     * state, then saves the channel and loads its last speakers.
     */
    private fun enteredChannel(channel: Int) {
        channelResponseJob?.cancel()
        pendingNavDir = 0
        stopScan()
        activeChannel = channel
        _channel.value = channel
        // Members are cleared, not filtered; only onMemberJoin fills the list again.
        _members.value = emptyList()
        _activeSpeaker.value = 0
        cancelAllHeaderJobs()
        _bargers.value = emptySet()
        _bargerNames.value = emptyMap()
        _moderatorId.value = 0
        _channelKeyRequest.value = null
        persistChannel(channel)
        loadLastSpeakers(channel)
    }

    // ── Members, speakers, moderation ────────────────────────────────────────

    /** One of the last talkers of a channel, newest first in [lastSpeakers]. */
    data class LastSpeaker(val userId: Int, val name: String, val atMs: Long)

    private val _members = MutableStateFlow<List<ChannelMember>>(emptyList())
    val members: StateFlow<List<ChannelMember>> = _members.asStateFlow()
    /**
     * User id of the remote speaker shown in the header; 0 means none.
     */
    internal val _activeSpeaker = MutableStateFlow(0)
    val activeSpeaker: StateFlow<Int> = _activeSpeaker.asStateFlow()
    /**
     * uptimeMillis of the latest audio or talk start, refreshed by onAudio, onAudioFrame and
     * onTalk.
     */
    @Volatile internal var lastActiveSpeakerAudioAt = 0L
    @Volatile internal var headerDisplaySafetyJob: Job? = null
    @Volatile internal var headerRemoteClearJob: Job? = null
    @Volatile private var speakerWatchdogJob: Job? = null
    /**
     * Speaker id the watchdog was started for, so a talk end from anyone else does not cancel it.
     */
    @Volatile private var speakerWatchdogId = 0
    private val _bargers = MutableStateFlow<Set<Int>>(emptySet())
    val bargers: StateFlow<Set<Int>> = _bargers.asStateFlow()
    private val _bargerNames = MutableStateFlow<Map<Int, String>>(emptyMap())
    val bargerNames: StateFlow<Map<Int, String>> = _bargerNames.asStateFlow()
    /**
     * Up to three speakers per channel number, newest first; nothing here clears it on a channel
     * switch or on stop.
     */
    private val _lastSpeakers = MutableStateFlow<Map<Int, List<LastSpeaker>>>(emptyMap())
    val lastSpeakers: StateFlow<Map<Int, List<LastSpeaker>>> = _lastSpeakers.asStateFlow()
    private val _selfUserId = MutableStateFlow(0)
    val selfUserId: StateFlow<Int> = _selfUserId.asStateFlow()
    private val _userCode = MutableStateFlow("")
    val userCode: StateFlow<String> = _userCode.asStateFlow()
    /**
     * 0 means no moderator is known; set on each moderator change and reset on entering a channel.
     */
    private val _moderatorId = MutableStateFlow(0)
    val moderatorId: StateFlow<Int> = _moderatorId.asStateFlow()
    private val _capability = MutableStateFlow(ModerationCapability())
    val capability: StateFlow<ModerationCapability> = _capability.asStateFlow()
    /**
     * While true, requestTalk refuses, and a silence that arrives mid-talk releases it.
     */
    private val _selfSilenced = MutableStateFlow(false)
    val selfSilenced: StateFlow<Boolean> = _selfSilenced.asStateFlow()
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()
    /**
     * Round-trip time of the control link in ms, 0 before the first sample.
     */
    private val _latencyMs = MutableStateFlow(0)
    val latencyMs: StateFlow<Int> = _latencyMs.asStateFlow()
    /**
     * Set when a latency sample counts as a spike in onLatency; a job then runs resetLatencySpike.
     */
    internal val _latencySpikeMs = MutableStateFlow(0)

    /**
     * update may run the transform again if another thread changed the list meanwhile, so change
     * must have no side effects. An unknown id leaves the list as it was.
     */
    private inline fun updateMember(id: Int, crossinline change: (ChannelMember) -> ChannelMember) =
        _members.update { list -> list.map { if (it.id == id) change(it) else it } }

    /**
     * Empty when the id is not in the current member list.
     */
    private fun memberName(id: Int): String = _members.value.firstOrNull { it.id == id }?.name.orEmpty()

    /**
     * Applies to the member whose id equals selfUserId.
     */
    internal fun updateSelfMemberLocation(location: String) = updateMember(_selfUserId.value) { it.copy(location = location) }

    /** "city, province" of a pushed location, or its full text when neither is known. */
    internal fun publicLocationDisplay(json: JSONObject): String {
        // optString gives "" for a missing key. City Bogor with a blank province gives "Bogor";
        // with both blank the full loc text is used.
        val parts = listOf(json.optString("city"), json.optString("prov")).filter { it.isNotBlank() }
        return if (parts.isNotEmpty()) parts.joinToString(", ") else json.optString("loc")
    }

    /**
     * Only the watchdog started for this speaker is cancelled; a talk end from an earlier speaker
     * leaves the current watchdog running.
     */
    internal fun cancelActiveSpeakerWatchdog(speakerId: Int) {
        if (speakerWatchdogId != speakerId) return
        speakerWatchdogJob?.cancel()
        speakerWatchdogJob = null
    }

    /**
     * Stops all three header timers; used whenever the header speaker is replaced or the channel
     * state is reset.
     */
    internal fun cancelAllHeaderJobs() {
        headerDisplaySafetyJob?.cancel()
        headerDisplaySafetyJob = null
        headerRemoteClearJob?.cancel()
        headerRemoteClearJob = null
        speakerWatchdogJob?.cancel()
        speakerWatchdogJob = null
    }

    /**
     * A newer clear request replaces any pending one, so only the latest one runs.
     */
    private fun launchHeaderRemoteClear(speakerId: Int) {
        headerRemoteClearJob?.cancel()
        headerRemoteClearJob = scope.launch { scheduleHeaderRemoteClear(speakerId) }
    }

    /**
     * Puts the speaker first, drops that user's older entry and keeps three. For example, [B, A,
     * C] plus A gives [A, B, C], and [B, A, C] plus D gives [D, B, A].
     */
    private fun rememberLastSpeaker(channel: Int, speaker: LastSpeaker) = _lastSpeakers.update { all ->
        all + (channel to (listOf(speaker) + all[channel].orEmpty().filter { it.userId != speaker.userId }).take(3))
    }

    /** Seeds [lastSpeakers] of a channel from the server's record. */
    private fun loadLastSpeakers(channel: Int) {
        if (channel <= 0) return
        scope.launch {
            // A failed call or a missing items array leaves the record as it is.
            val result = dmApiCall { RakomApi.lastSpeakers(it, channel) } as? ApiResult.Success ?: return@launch
            val items = result.data.optJSONArray("items") ?: return@launch
            val list = (0 until items.length()).mapNotNull { i ->
                val o = items.optJSONObject(i) ?: return@mapNotNull null
                // A time that cannot be parsed becomes 0 rather than dropping the entry.
                LastSpeaker(o.optInt("user_id"), o.optString("name"), runCatching { RakomApi.parseIsoMs(o.optString("at")) }.getOrDefault(0L))
            }
            // Server data only seeds an empty record, so speakers heard locally while the call ran
            // take precedence.
            _lastSpeakers.update { all -> if (all[channel].isNullOrEmpty()) all + (channel to list.take(3)) else all }
        }
    }

    fun setMuted(value: Boolean) {
        _muted.value = value
        audio.setMuted(value)
    }

    /**
     * Moderation actions are fire-and-forget: with no client they do nothing, and outcomes arrive
     * through callbacks such as onModerationError and onMemberModerationState.
     */
    fun assignOperator(targetId: Int) { client?.assignOperator(targetId) }
    fun revokeOperator(targetId: Int) { client?.revokeOperator(targetId) }
    fun setModerator(targetId: Int) { client?.setModerator(targetId) }
    fun takeoverModerator() { client?.takeoverModerator() }
    fun setSilent(targetId: Int, on: Boolean) { client?.setSilent(targetId, on) }
    fun hangupUser(targetId: Int) { client?.hangupUser(targetId) }
    fun blockUser(targetId: Int) { client?.blockUser(targetId) }
    fun freezeReaction(targetId: Int, durationMin: Int) { client?.freezeReaction(targetId, durationMin) }
    fun unfreezeReaction(targetId: Int) { client?.unfreezeReaction(targetId) }

    fun reportUser(targetId: Int, reason: String, detail: String) {
        // submitUserReport is the imported reportUser under a new name, so this call does not
        // resolve to the enclosing function.
        scope.launch { submitUserReport(targetId, reason, detail) }
    }

    // ── Pokes, reactions, private conversation ───────────────────────────────

    private val _pokes = MutableStateFlow<List<PokeEntry>>(emptyList())
    val pokes: StateFlow<List<PokeEntry>> = _pokes.asStateFlow()
    private val _reactionToast = MutableStateFlow<String?>(null)
    val reactionToast: StateFlow<String?> = _reactionToast.asStateFlow()
    private val _selfReactionFrozenUntil = MutableStateFlow(0L)
    val selfReactionFrozenUntil: StateFlow<Long> = _selfReactionFrozenUntil.asStateFlow()
    /**
     * Names the UI passed for pending reactions; onReactionSent removes each one when it is used
     * and falls back to the member list otherwise.
     */
    private val reactionTargetNames = ConcurrentHashMap<Int, String>()

    fun pokeUser(targetId: Int) { client?.sendPoke(targetId) }
    fun clearPokes() { _pokes.value = emptyList() }

    fun sendReaction(kind: String, targetId: Int, targetName: String = "") {
        // The freeze is checked locally against wall-clock time, so a frozen user sends nothing.
        if (System.currentTimeMillis() < _selfReactionFrozenUntil.value) {
            _reactionToast.value = "Reaksi Anda sedang dibekukan."
            return
        }
        if (targetName.isNotBlank()) reactionTargetNames[targetId] = targetName
        // No client and a failed send both show the failure toast.
        if (client?.sendReaction(kind, targetId) != true) _reactionToast.value = "Reaksi tidak dapat dikirim."
    }

    fun consumeReactionToast() { _reactionToast.value = null }

    private val _privateConversationActive = MutableStateFlow(false)
    val privateConversationActive: StateFlow<Boolean> = _privateConversationActive.asStateFlow()
    private val _privateConversationRoomId = MutableStateFlow<String?>(null)
    val privateConversationRoomId: StateFlow<String?> = _privateConversationRoomId.asStateFlow()
    private val _privateConversationInvite = MutableStateFlow<PrivateConversationInvite?>(null)
    val privateConversationInvite: StateFlow<PrivateConversationInvite?> = _privateConversationInvite.asStateFlow()
    private val _privateConversationMemberIds = MutableStateFlow<Set<Int>>(emptySet())
    val privateConversationMemberIds: StateFlow<Set<Int>> = _privateConversationMemberIds.asStateFlow()

    fun startPrivateConversation(key: String) { client?.startPrivateConversation(key) }
    fun invitePrivateConversation(targetId: Int) { client?.invitePrivateConversation(targetId) }

    fun acceptPrivateConversation(roomId: String) {
        // The invite is cleared first, so the dialog closes even when no client is there to send
        // the answer.
        _privateConversationInvite.value = null
        client?.acceptPrivateConversation(roomId)
    }

    fun declinePrivateConversation(roomId: String) {
        _privateConversationInvite.value = null
        client?.declinePrivateConversation(roomId)
    }

    fun leavePrivateConversation() { client?.leavePrivateConversation() }

    // ── Server dialogs, events, toasts ───────────────────────────────────────

    internal val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    /**
     * True only after onForceMove; onToast and consumeToast set it back to false.
     */
    private val _toastLong = MutableStateFlow(false)
    val toastLong: StateFlow<Boolean> = _toastLong.asStateFlow()
    fun consumeToast() {
        _toast.value = null
        _toastLong.value = false
    }

    /**
     * Title and message of a close forced by the server.
     */
    private val _forceClose = MutableStateFlow<Pair<String, String>?>(null)
    val forceClose: StateFlow<Pair<String, String>?> = _forceClose.asStateFlow()
    fun consumeForceClose() { _forceClose.value = null }
    private val _updateRequired = MutableStateFlow<String?>(null)
    val updateRequired: StateFlow<String?> = _updateRequired.asStateFlow()
    fun consumeUpdateRequired() { _updateRequired.value = null }
    private val _announcementDialog = MutableStateFlow<AnnouncementDialog?>(null)
    val announcementDialog: StateFlow<AnnouncementDialog?> = _announcementDialog.asStateFlow()

    /** Clears the dialog and tells the server it was seen. */
    fun consumeAnnouncementDialog() {
        val shown = _announcementDialog.value ?: return
        _announcementDialog.value = null
        // Marks the seen dialog by the id of the one just cleared.
        client?.markAnnouncementSeen(shown.id)
    }

    internal val _authExpired = MutableStateFlow(false)
    val authExpired: StateFlow<Boolean> = _authExpired.asStateFlow()
    fun consumeAuthExpired() { _authExpired.value = false }
    /**
     * Up to eight reasons wait in the buffer for slow collectors; tryEmit drops any more while the
     * buffer is full.
     */
    private val _profileChanged = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val profileChanged: SharedFlow<String> = _profileChanged.asSharedFlow()
    private val _deniedUserPermissions = MutableStateFlow<Set<String>>(emptySet())
    val deniedUserPermissions: StateFlow<Set<String>> = _deniedUserPermissions.asStateFlow()

    /**
     * Everything not explicitly denied is allowed, including before the first permissions update.
     */
    fun hasUserPermission(key: String): Boolean = key !in _deniedUserPermissions.value

    /** The server ends the session: talk stops and the radio is not reconnected. */
    private fun endByServer() {
        // Unlike stop, this leaves the link and channel state alone: it clears the wish to stay
        // active, ends talk and then calls onStopRequested if it is set.
        userWantsActive = false
        if (talkRequested || transmitting) releaseTalk()
        onStopRequested?.invoke()
    }

    // ── Location and audio settings ──────────────────────────────────────────

    internal val locationPushMutex = Mutex()

    /** Pushes the location without waiting; [force] takes a fresh GPS fix. */
    fun pushLocationNow(force: Boolean = false) {
        // The suspending pushLocationNow is a different function; this one only launches it, with
        // force mapped to a fresh GPS fix.
        scope.launch { pushLocationNow(useFreshGps = force) }
    }

    fun applyLocationPrivacy(mode: String, province: String, city: String) {
        // persistLocationPrivacy is the imported applyLocationPrivacy under a new name, so the
        // call does not resolve to this method.
        scope.launch { persistLocationPrivacy(mode, province, city) }
    }

    /**
     * Plain, non-volatile setting fields: the setters below write them, and the talk, tone and
     * connect code reads them.
     */
    internal var audioMode = PttAudioMode.CLEAR_STEREO
    internal var remoteLoudnessMb = 0
    internal var micGain = 1f
    internal var playbackQueueFrames = 15
    internal var meEndToneVolume = 1f
    internal var remoteEndToneVolume = 1f
    internal var startToneVolume = 1f
    internal var headsetPttToneVolume = 0.25f
    internal var pttIntroEnabled = false
    internal var pttIntroSendRemote = false
    internal var pttIntroFile = ""
    internal var meEndToneFile = ""
    internal var remoteEndToneFile = ""
    internal var connectToneEnabled = true
    internal var hwPttEnabled = true
    internal var hwPttKeycode = 0
    /**
     * The only volatile setting here; resumeVoxIfIdle and the VOX callbacks read it.
     */
    @Volatile internal var voxEnabled = false
    internal var voxSensitivity = 0.5f
    internal var voxHangMs = 800
    internal var stereoCapture = true
    internal var audioProcess = false
    internal var useBluetoothMic = true
    internal var audioQualityHigh = true
    internal var audioProfile = 1

    /**
     * Each setter updates the field, applies the value to the engine at once and persists it in a
     * job, so the caller never waits for storage.
     */
    fun setStereoCapture(enabled: Boolean) {
        stereoCapture = enabled
        audio.setStereoCapture(enabled)
        scope.launch { persistStereoCapture(enabled) }
    }

    fun setAudioProfile(profile: Int) {
        // The field takes the engine's value read back after the call, not the argument; the
        // argument-less setAudioProfile launched next is a different function.
        audio.setAudioProfile(profile)
        audioProfile = audio.audioProfile
        scope.launch { setAudioProfile() }
    }

    fun getAudioProfile(): Int = audioProfile

    fun setAudioProcess(enabled: Boolean) {
        audioProcess = enabled
        audio.setAudioProcess(enabled)
        scope.launch { persistAudioProcess(enabled) }
    }

    /**
     * Stored without clamping here, while MicGainFlowCollector clamps to 1..5 when reading it
     * back.
     */
    fun setMicGain(gain: Float) {
        micGain = gain
        applyEffectiveMicGain()
        scope.launch { store.setMicGain(gain) }
    }

    /**
     * Changes only this field; PttHardwareBridge keeps its own enabled flag, set through its
     * setHwEnabled.
     */
    fun setHwPttEnabled(enabled: Boolean) { hwPttEnabled = enabled }

    fun playTonePreview(file: String, volume: Float) = audio.playTonePreview(file, volume)

    // ── Direct messages and friends ──────────────────────────────────────────

    data class DmIncoming(
        val peerId: Int,
        val peerName: String,
        val peerAvatar: String?,
        val body: String,
        val id: Int,
        val createdAt: String,
        val messageType: String,
        val mediaId: String?,
        val mediaUrl: String?,
        val mediaMime: String?,
        val mediaDurationMs: Long?,
        val replyToId: Int?,
        val replyToBody: String?,
        val replyToSenderName: String?,
        val replyToType: String?,
        val requestPending: Boolean,
    )

    /**
     * Confirmation of a sent message; localId is the id the caller passed to sendDirectMessage.
     */
    data class DmSentEvent(
        val localId: String,
        val messageId: Int,
        val to: Int,
        val createdAt: String,
        val messageType: String,
        val mediaId: String?,
        val mediaUrl: String?,
        val mediaMime: String?,
        val mediaDurationMs: Long?,
        val replyToId: Int?,
        val replyToBody: String?,
        val replyToSenderName: String?,
        val replyToType: String?,
        val requestPending: Boolean,
    )

    /**
     * A send failure, tied to the message through the same localId.
     */
    data class DmErrorEvent(val localId: String, val code: String, val message: String)
    data class DmReadEvent(val by: Int)
    data class DmRequestAcceptedEvent(val by: Int)
    data class DmTypingEvent(val peerId: Int, val typing: Boolean)
    data class FriendEvent(val event: String, val peerId: Int, val peerName: String, val status: String)

    /**
     * All DM and friend streams buffer 64 events and keep no replay, so an event emitted with no
     * collector is lost.
     */
    internal val _dmIncoming = MutableSharedFlow<DmIncoming>(extraBufferCapacity = 64)
    val dmIncoming: SharedFlow<DmIncoming> = _dmIncoming.asSharedFlow()
    private val _dmSent = MutableSharedFlow<DmSentEvent>(extraBufferCapacity = 64)
    val dmSent: SharedFlow<DmSentEvent> = _dmSent.asSharedFlow()
    private val _dmErrors = MutableSharedFlow<DmErrorEvent>(extraBufferCapacity = 64)
    val dmErrors: SharedFlow<DmErrorEvent> = _dmErrors.asSharedFlow()
    private val _dmRead = MutableSharedFlow<DmReadEvent>(extraBufferCapacity = 64)
    val dmRead: SharedFlow<DmReadEvent> = _dmRead.asSharedFlow()
    private val _dmRequestAccepted = MutableSharedFlow<DmRequestAcceptedEvent>(extraBufferCapacity = 64)
    val dmRequestAccepted: SharedFlow<DmRequestAcceptedEvent> = _dmRequestAccepted.asSharedFlow()
    private val _dmTyping = MutableSharedFlow<DmTypingEvent>(extraBufferCapacity = 64)
    val dmTyping: SharedFlow<DmTypingEvent> = _dmTyping.asSharedFlow()
    internal val _friendEvents = MutableSharedFlow<FriendEvent>(extraBufferCapacity = 64)
    val friendEvents: SharedFlow<FriendEvent> = _friendEvents.asSharedFlow()

    /**
     * Holds only peers with a positive count, as applyUnreadSnapshot keeps it.
     */
    internal val _dmUnreadByPeer = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val dmUnreadByPeer: StateFlow<Map<Int, Int>> = _dmUnreadByPeer.asStateFlow()
    internal val _dmUnreadTotal = MutableStateFlow(0)
    val dmUnreadTotal: StateFlow<Int> = _dmUnreadTotal.asStateFlow()
    /**
     * One Mutex per peer id, in a concurrent map so several threads can add entries.
     */
    internal val dmReadLocks = ConcurrentHashMap<Int, Mutex>()
    private val _friendRequestCount = MutableStateFlow(0)
    val friendRequestCount: StateFlow<Int> = _friendRequestCount.asStateFlow()
    /**
     * Last known friendship status per peer, used when a status request fails on the network.
     */
    private val friendshipCache = ConcurrentHashMap<Int, String>()

    /**
     * Runs [block] with the access token; a 401 refreshes the session once and retries, and a
     * session the server will not refresh is cleared and flagged expired.
     */
    suspend fun <T> dmApiCall(block: suspend (String) -> ApiResult<T>): ApiResult<T> {
        val first = block(store.getAccessToken().orEmpty())
        // Anything other than a 401 error, successes included, is returned unchanged.
        if (first !is ApiResult.Error || first.statusCode != 401) return first
        return when (SessionRefreshCoordinator.refresh(store)) {
            SessionRefreshCoordinator.Outcome.Success -> block(store.getAccessToken().orEmpty())
            is SessionRefreshCoordinator.Outcome.Permanent -> {
                clearSessionAndFlagExpired()
                // After a permanent refusal the session is cleared and the original 401 is
                // returned, so callers see the first error.
                first
            }
            is SessionRefreshCoordinator.Outcome.Transient -> first
        }
    }

    /** Keeps the peers with unread messages; the total is [totalOverride] when given, else their sum. */
    fun applyUnreadSnapshot(map: Map<Int, Int>, totalOverride: Int?) {
        // Counts of zero or less are dropped: {5: 2, 7: 0} with no override keeps {5: 2} and a
        // total of 2.
        val kept = map.filterValues { it > 0 }
        _dmUnreadByPeer.value = kept
        _dmUnreadTotal.value = totalOverride ?: kept.values.sum()
    }

    /** Reloads the unread counts from the conversation list (`items[{peer_id, unread_count}]`, `total_unread`). */
    fun syncDmUnreadFromServer() {
        scope.launch {
            val data = (dmApiCall { dmConversations(it) } as? ApiResult.Success)?.data ?: return@launch
            val items = data.optJSONArray("items") ?: return@launch
            // peer_id falls back to id; if a peer appears twice, associate keeps the last entry.
            val map = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
                .associate { it.optInt("peer_id", it.optInt("id")) to it.optInt("unread_count") }
            // A missing total_unread reads as -1, which means the total is summed from the peers.
            applyUnreadSnapshot(map, data.optInt("total_unread", -1).takeIf { it >= 0 })
        }
    }

    /**
     * Returns false when there is no client; the outcome arrives later on dmSent or dmErrors under
     * localId.
     */
    fun sendDirectMessage(
        localId: String,
        to: Int,
        body: String,
        messageType: String = "text",
        mediaId: String? = null,
        uploadToken: String? = null,
        replyToId: Int? = null,
    ): Boolean = client?.sendDirectMessage(localId, to, body, messageType, mediaId, uploadToken, replyToId) ?: false

    fun sendDmTyping(to: Int, typing: Boolean): Boolean = client?.sendDmTyping(to, typing) ?: false

    /** Stops talk and radio audio so a voice note records alone. */
    suspend fun beginDmVoiceRecording() {
        // The flag is raised first, so the resumeVoxIfIdle inside releaseTalk does not restart
        // VOX.
        dmVoiceRecording = true
        if (talkRequested || transmitting) releaseTalk()
        audio.stopVoxMonitor()
        audio.stopPlayback()
        beginDmVoiceRecordingDelay()
    }

    fun endDmVoiceRecording() {
        dmVoiceRecording = false
        // Playback restarts only while connected.
        if (_connState.value == PttConnectionState.CONNECTED) audio.startPlayback()
        resumeVoxIfIdle()
    }

    /** The status with [peerId] (FRIENDS, OUTGOING_PENDING, INCOMING_PENDING, BLOCKED_BY_ME, BLOCKED_BY_PEER, NONE). */
    suspend fun friendshipStatus(peerId: Int, @Suppress("UNUSED_PARAMETER") silent: Boolean = false): ApiResult<String> {
        val result = dmApiCall { friendshipStatusResult(it, peerId) }
        if (result is ApiResult.Success) {
            rememberFriendshipStatus(peerId, result.data)
        } else if (result is ApiResult.Error && result.network) {
            friendshipCache[peerId]?.let { return ApiResult.Success(it) }
        }
        return result
    }

    fun rememberFriendshipStatus(peerId: Int, status: String) { friendshipCache[peerId] = status }

    fun applyFriendRequestCount(count: Int) { _friendRequestCount.value = count }

    /**
     * The notification id is DM_NOTIFICATION_BASE plus the peer id, so peer 7 gets 20007 and each
     * new message replaces that peer's previous notification.
     */
    private const val DM_CHANNEL_ID = "dm_messages"
    private const val DM_NOTIFICATION_BASE = 20_000

    /** One notification per peer; with the DM PIN on, the text is hidden. */
    internal fun showDmNotification(peerId: Int, peerName: String, messageText: String, messageType: String, pinEnabled: Boolean) {
        val ctx = appContext ?: return
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java) ?: return
        // Notification channels exist from API 26 (O); creating an existing channel again changes
        // nothing, so this runs on every notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                android.app.NotificationChannel(DM_CHANNEL_ID, "Pesan pribadi", android.app.NotificationManager.IMPORTANCE_HIGH),
            )
        }
        val text = when {
            // With the PIN on, all content is hidden, requests and media included.
            pinEnabled -> "Pesan baru"
            messageType == "request" -> "Ingin mengirim pesan kepada Anda"
            messageType == "audio" -> "Pesan suara"
            messageType == "image" -> "Gambar"
            else -> messageText
        }
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            // The peer id is the request code, which gives each peer its own PendingIntent.
            android.app.PendingIntent.getActivity(ctx, peerId, it, android.app.PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = androidx.core.app.NotificationCompat.Builder(ctx, DM_CHANNEL_ID)
            .setSmallIcon(id.landefen.free.R.mipmap.ic_launcher)
            .setContentTitle(peerName.ifBlank { "Pesan baru" })
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(open)
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // A failure while posting is swallowed.
        runCatching { nm.notify(DM_NOTIFICATION_BASE + peerId, notification) }
    }

    internal fun dismissDmNotification(peerId: Int) {
        appContext?.getSystemService(android.app.NotificationManager::class.java)?.cancel(DM_NOTIFICATION_BASE + peerId)
    }

    internal fun vibrateNotification() {
        val vibrator = appContext?.getSystemService(android.os.Vibrator::class.java) ?: return
        runCatching {
            // A 150 ms one-shot at default strength; older APIs use the deprecated duration call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(150L, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(150L)
            }
        }
    }

    // ── PttClient callbacks (called on the client's threads) ─────────────────

    override fun onStateChange(state: PttConnectionState, message: String?) {
        // The message is ignored; only the state is published.
        _connState.value = state
    }

    override fun onAuthOk(selfId: Int, channel: Int, userCode: String) {
        connecting.set(false)
        connectAttemptStartedAt = 0L
        lastAttemptAuthed = true
        sessionInvalidStreak = 0
        authFailRecoveryAttempt = 0
        // Every retry counter is reset, so the next failure starts its backoff and recovery from
        // the beginning.
        reconnectAttempt = 0
        // A direct-socket login sets the fallback, which isDirectSocketFallbackActive reports
        // while that endpoint is in use.
        if (currentAttemptEndpoint is PttEndpoint.DirectSocket) directSocketFallback = true
        _selfUserId.value = selfId
        _userCode.value = userCode
        // The server's channel is entered before playback and the periodic jobs start, so they
        // begin with the new channel state.
        enteredChannel(channel)
        audio.startPlayback()
        if (connectToneEnabled) audio.playConnectedTone()
        heartbeatJob?.cancel()
        // The heartbeat and location jobs restart on every login, replacing any left over from the
        // previous link.
        heartbeatJob = scope.launch { heartbeatLoop() }
        locationJob?.cancel()
        locationJob = scope.launch { locationUpdates() }
        updateTransportStatus(currentAttemptEndpoint, true)
        // VOX resumes last, once the connection is up.
        resumeVoxIfIdle()
    }

    override fun onAuthFailed() {
        // Grows by one on each refusal, up to 30.
        authFailRecoveryAttempt = minOf(authFailRecoveryAttempt + 1, 30)
        scope.launch { onAuthFailedRecovery() }
    }

    override fun onUpdateRequired(message: String) {
        _updateRequired.value = message
        // Both the update-required and the force-close paths end without a reconnect.
        endByServer()
    }

    /**
     * When no reason is given, the reconnect is logged as connection-lost.
     */
    override fun onConnectionLost(reason: String?) = scheduleReconnect(reason ?: "connection-lost")

    override fun onForceClose(title: String, message: String, reasonCode: String?) {
        _forceClose.value = title to message
        val code = reasonCode.orEmpty()
        // The session is cleared for the permanent codes and for any SESSION_ code except
        // SESSION_REPLACED; for example SESSION_X clears it, while SESSION_REPLACED only closes.
        if (code in SessionRefreshCoordinator.permanentCodes || (code.startsWith("SESSION_") && code != "SESSION_REPLACED")) {
            scope.launch { clearSessionAndFlagExpired() }
        }
        endByServer()
    }

    override fun onForceMove(channel: Int, reason: String?) {
        enteredChannel(channel)
        // A blank reason falls back to a text naming the channel; it shows as a long toast.
        _toast.value = reason?.takeIf { it.isNotBlank() } ?: "Anda dipindahkan ke channel $channel."
        _toastLong.value = true
    }

    override fun onCodeUpdate(newCode: String) { _userCode.value = newCode }

    override fun onProfileChanged(reason: String) { _profileChanged.tryEmit(reason) }

    override fun onChannelChanged(channel: Int) {
        // Talk never carries over into a new channel.
        if (talkRequested || transmitting) releaseTalk()
        enteredChannel(channel)
    }

    override fun onChannelFailed(channel: Int, toast: String?) {
        // Undoes everything an in-flight channel request set up: the timeout, the navigation
        // direction, the scan and the channel number shown ahead of time.
        channelResponseJob?.cancel()
        pendingNavDir = 0
        stopScan()
        revertToCurrentChannel()
        if (!toast.isNullOrBlank()) _toast.value = toast
    }

    override fun onChannelKeyRequired(channel: Int, uniq: String, channelName: String) {
        channelResponseJob?.cancel()
        stopScan()
        revertToCurrentChannel()
        // Shows the key dialog for the locked channel while the UI stays on the current one.
        _channelKeyRequest.value = ChannelKeyRequest(channel, uniq, channelName)
    }

    override fun onChannelKeyFailed(channel: Int, uniq: String, toast: String) {
        channelResponseJob?.cancel()
        revertToCurrentChannel()
        _toast.value = toast
    }

    override fun onLatency(ms: Int) {
        val previous = _latencyMs.value
        _latencyMs.value = ms
        audio.setRtt(ms)
        // The measured value is also reported back through the client.
        client?.reportLatency(ms)
        // A spike needs an earlier sample, more than twice its value and over 300 ms: 100 then 350
        // counts as a spike, 200 then 350 does not.
        if (previous > 0 && ms > previous * 2 && ms > 300) {
            _latencySpikeMs.value = ms
            scope.launch { resetLatencySpike() }
        }
    }

    /**
     * The low hint sets the encoder bitrate to 12 000 instead of 24 000.
     */
    override fun onRateHint(low: Boolean) = audio.setEncoderBitrate(if (low) 12_000 else 24_000)

    override fun onNetworkProtection(lossPercent: Int, jitterMs: Int) = audio.setNetworkProtection(lossPercent, jitterMs)

    override fun onMemberModerationState(id: Int, isOperator: Boolean, isSilenced: Boolean) {
        updateMember(id) { it.copy(isOperator = isOperator, isSilenced = isSilenced) }
        // For the own id, silence also blocks requestTalk and ends any talk in progress.
        if (id == _selfUserId.value) {
            _selfSilenced.value = isSilenced
            if (isSilenced && (talkRequested || transmitting)) releaseTalk()
        }
    }

    override fun onCapabilityChanged(capability: ModerationCapability) { _capability.value = capability }

    override fun onModeratorChanged(moderatorId: Int) {
        _moderatorId.value = moderatorId
        // Afterwards only the member with this id has isModerator set; an id that matches nobody
        // clears the flag for everyone.
        _members.update { list -> list.map { it.copy(isModerator = it.id == moderatorId) } }
    }

    override fun onModerationError(message: String) { if (message.isNotBlank()) _toast.value = message }

    override fun onForceHangup(targetId: Int) {
        if (targetId == _selfUserId.value) {
            if (talkRequested || transmitting) releaseTalk()
        } else if (_activeSpeaker.value == targetId) {
            audio.onRemoteTalkEnd(targetId)
            launchHeaderRemoteClear(targetId)
        }
    }

    override fun onAudio(speakerId: Int, frames: String, overlay: Boolean) {
        // uptimeMillis does not advance during deep sleep, unlike elapsedRealtime.
        lastActiveSpeakerAudioAt = SystemClock.uptimeMillis()
        audio.submitAudio(speakerId, frames, overlay)
    }

    override fun onAudioFrame(speakerId: Int, opus: ByteArray, seq: Int, overlay: Boolean) {
        lastActiveSpeakerAudioAt = SystemClock.uptimeMillis()
        audio.submitAudioFrame(speakerId, opus, seq, overlay)
    }

    override fun onTalk(speakerId: Int, talking: Boolean) {
        if (talking) {
            audio.onRemoteTalkStart(speakerId)
            lastActiveSpeakerAudioAt = SystemClock.uptimeMillis()
            // A new speaker replaces the old header timers; the safety and watchdog jobs then run
            // for this speaker.
            cancelAllHeaderJobs()
            _activeSpeaker.value = speakerId
            headerDisplaySafetyJob = scope.launch { headerDisplaySafety(speakerId) }
            speakerWatchdogId = speakerId
            speakerWatchdogJob = scope.launch { startActiveSpeakerWatchdog(speakerId) }
            // Recorded under the channel active at the time of the event; the name is empty if the
            // speaker is not in the member list yet.
            rememberLastSpeaker(activeChannel, LastSpeaker(speakerId, memberName(speakerId), System.currentTimeMillis()))
        } else {
            audio.onRemoteTalkEnd(speakerId)
            // A talk end leaves the header in place until the clear job runs, rather than clearing
            // it at once.
            cancelActiveSpeakerWatchdog(speakerId)
            launchHeaderRemoteClear(speakerId)
        }
    }

    override fun onTalkResponse(code: Int, overlay: Boolean, unverifiedLimit: Boolean) {
        talkResponseJob?.cancel()
        talkResponseJob = null
        // Recorded for every answer, even one that arrives after a release.
        _unverifiedTalkLimit.value = unverifiedLimit
        if (!talkRequested) {
            // Released before the answer came: give the floor back.
            if (code == TALK_OK) client?.talkOff()
            return
        }
        when (code) {
            TALK_OK -> {
                clearBusyTalk(false)
                talkGranted = true
                // transmitting is set before talkNow runs, so a release during the start-up still
                // stops capture and sends talkOff.
                transmitting = true
                headsetStartToneActive = true
                setTransmitActive(true)
                val source = talkSource
                talkStartJob?.cancel()
                // The source is captured now, because a later release resets talkSource before
                // talkNow could read it.
                talkStartJob = scope.launch { talkNow(source) }
            }
            TALK_BUSY -> {
                _channelBusy.value = true
                // The request stays pending; a talk slot is asked for and startBusyTalk runs as a
                // cancellable job until clearBusyTalk ends the wait.
                client?.requestTalkSlot()
                busyJob?.cancel()
                busyJob = scope.launch { startBusyTalk() }
            }
            else -> {
                // Any other code is a refusal: the request is dropped and VOX may resume.
                talkRequested = false
                talkSource = TalkSource.NONE
                signalTransmitStopped()
                resumeVoxIfIdle()
            }
        }
    }

    override fun onBargeStart(bargerId: Int) = _bargers.update { it + bargerId }

    override fun onBargeEnded(bargerId: Int) {
        _bargers.update { it - bargerId }
        // Only onBargedBy fills bargerNames, so a barge reported through onBargeStart has an id
        // but no name.
        _bargerNames.update { it - bargerId }
    }

    override fun onBargedBy(bargerId: Int, bargerName: String) {
        _bargers.update { it + bargerId }
        _bargerNames.update { it + (bargerId to bargerName) }
    }

    override fun onMemberJoin(member: ChannelMember, channel: Int) {
        // A negative channel is taken as the current one; events for any other channel are
        // ignored.
        if (channel >= 0 && channel != activeChannel) return
        val joined = member.copy(isModerator = member.id == _moderatorId.value)
        // A repeated join replaces the earlier entry and moves the member to the end of the list.
        _members.update { list -> list.filter { it.id != member.id } + joined }
        if (member.id == _selfUserId.value) _selfSilenced.value = member.isSilenced
    }

    override fun onMemberLeft(id: Int, channel: Int) {
        if (channel >= 0 && channel != activeChannel) return
        _members.update { list -> list.filter { it.id != id } }
        // A member who leaves also stops counting as a barger.
        onBargeEnded(id)
    }

    /**
     * Per-field member updates; ids not in the list are ignored.
     */
    override fun onMemberName(id: Int, name: String) = updateMember(id) { it.copy(name = name) }
    override fun onMemberAvatar(id: Int, avatarPath: String) = updateMember(id) { it.copy(avatarPath = avatarPath) }
    override fun onMemberLocation(id: Int, location: String) = updateMember(id) { it.copy(location = location) }
    override fun onMemberLatency(id: Int, ms: Int) = updateMember(id) { it.copy(latencyMs = ms) }
    override fun onMemberBattery(id: Int, percent: Int, charging: Boolean) =
        updateMember(id) { it.copy(batteryPercent = percent, batteryCharging = charging) }
    override fun onMemberNetworkType(id: Int, type: String) = updateMember(id) { it.copy(networkType = type) }
    override fun onMemberSilent(id: Int, silent: Boolean) = updateMember(id) { it.copy(isSilent = silent) }
    override fun onMemberCode(id: Int, code: String) = updateMember(id) { it.copy(code = code) }
    override fun onMemberVerified(id: Int, verified: Boolean) = updateMember(id) { it.copy(isVerified = verified) }
    override fun onMemberDmEnabled(id: Int, enabled: Boolean) = updateMember(id) { it.copy(dmEnabled = enabled) }

    override fun onVerified(verified: Boolean) { scope.launch { storeVerified(verified) } }

    override fun onToast(message: String) {
        _toast.value = message
        _toastLong.value = false
    }

    override fun onAnnouncementDialog(dialog: AnnouncementDialog) { _announcementDialog.value = dialog }

    override fun onChannelTitle(name: String, channel: Int) {
        // A negative channel always applies; otherwise only the active channel's title is taken.
        if (channel < 0 || channel == activeChannel) _channelTitle.value = name
    }

    override fun onChannelGrace(grace: Boolean) { _channelGrace.value = grace }

    private inline fun updateChannelInfo(number: Int, crossinline change: (ChannelInfo) -> ChannelInfo) =
        _channelsList.update { list -> list.map { if (it.number == number) change(it) else it } }

    override fun onChannelLockChanged(channel: Int, locked: Boolean, reason: String) {
        updateChannelInfo(channel) { it.copy(isLocked = locked) }
        // The lock toast is only for the active channel; trim removes the trailing space when
        // reason is empty.
        if (locked && channel == activeChannel) _toast.value = "Channel $channel dikunci. $reason".trim()
    }

    override fun onChannelLogoUpdated(channel: Int, logoPath: String) = updateChannelInfo(channel) { it.copy(logoPath = logoPath) }

    override fun onChannelBargeConfig(protected: Boolean, safeMs: Int, overtimeAllowed: Boolean) {
        _channelBargeProtected.value = protected
        _channelTalkLimitMs.value = safeMs
    }

    override fun onChannelReactionsEnabled(enabled: Boolean) { _channelReactionsEnabled.value = enabled }
    override fun onChannelNumbers(numbers: List<Int>) { _channelNumbers.value = numbers }
    override fun onChannelsList(channels: List<ChannelInfo>) { _channelsList.value = channels }

    /**
     * The list entry updates for any channel, but title, description and reactions update only for
     * the active one.
     */
    override fun onChannelProfileUpdated(channel: Int, name: String, info: String, reactionsEnabled: Boolean) {
        updateChannelInfo(channel) { it.copy(name = name, info = info) }
        if (channel != activeChannel) return
        _channelTitle.value = name
        _channelDescription.value = info
        _channelReactionsEnabled.value = reactionsEnabled
    }

    override fun onPoke(fromId: Int, fromName: String, notifId: Int) {
        val now = System.currentTimeMillis()
        // One entry per sender: a repeat poke raises the count (1 becomes 2) and the time, and the
        // list is re-sorted with PokeEntryLastAtDescending.
        _pokes.update { list ->
            val old = list.firstOrNull { it.fromId == fromId }
            (list.filter { it.fromId != fromId } + PokeEntry(fromId, fromName, (old?.count ?: 0) + 1, now))
                .sortedWith(PokeEntryLastAtDescending())
        }
        audio.playPokeTone()
    }

    override fun onFriendEvent(event: String, peerId: Int, peerName: String, status: String) {
        rememberFriendshipStatus(peerId, status)
        // The status is cached at once, before the job delivers the event to collectors.
        scope.launch { emitFriendEvent(FriendEvent(event, peerId, peerName, status)) }
    }

    override fun onDmMessage(
        peerId: Int,
        peerName: String,
        peerAvatar: String?,
        body: String,
        id: Int,
        createdAt: String,
        messageType: String,
        mediaId: String?,
        mediaUrl: String?,
        mediaMime: String?,
        mediaDurationMs: Long?,
        replyToId: Int?,
        replyToBody: String?,
        replyToSenderName: String?,
        replyToType: String?,
        requestPending: Boolean,
    ) {
        val incoming = DmIncoming(
            peerId, peerName, peerAvatar, body, id, createdAt, messageType, mediaId, mediaUrl, mediaMime,
            mediaDurationMs, replyToId, replyToBody, replyToSenderName, replyToType, requestPending,
        )
        // The event is emitted before the notification, and the unread sync runs in a separate job
        // of its own.
        scope.launch {
            emitDmIncoming(incoming)
            if (requestPending) notifyDmRequest(peerId, peerName) else notifyDmMessage(peerId, peerName, body, messageType)
        }
        syncDmUnreadFromServer()
    }

    override fun onDmSent(
        localId: String,
        messageId: Int,
        to: Int,
        createdAt: String,
        messageType: String,
        mediaId: String?,
        mediaUrl: String?,
        mediaMime: String?,
        mediaDurationMs: Long?,
        replyToId: Int?,
        replyToBody: String?,
        replyToSenderName: String?,
        replyToType: String?,
        requestPending: Boolean,
    ) {
        // tryEmit drops the event when 64 are already buffered for a slow collector.
        _dmSent.tryEmit(
            DmSentEvent(
                localId, messageId, to, createdAt, messageType, mediaId, mediaUrl, mediaMime, mediaDurationMs,
                replyToId, replyToBody, replyToSenderName, replyToType, requestPending,
            ),
        )
    }

    override fun onDmError(localId: String, code: String, message: String) { _dmErrors.tryEmit(DmErrorEvent(localId, code, message)) }
    /**
     * Keeps the per-peer map and replaces only the total.
     */
    override fun onDmUnread(total: Int) = applyUnreadSnapshot(_dmUnreadByPeer.value, total)
    /**
     * Merges one peer's count: a count of 0 removes that peer, and the total is recomputed as the
     * sum.
     */
    override fun onDmUnreadPeer(peerId: Int, count: Int) = applyUnreadSnapshot(_dmUnreadByPeer.value + (peerId to count), null)
    override fun onDmUnreadByPeer(map: Map<Int, Int>) = applyUnreadSnapshot(map, null)
    override fun onDmRead(by: Int) { _dmRead.tryEmit(DmReadEvent(by)) }
    override fun onDmRequestAccepted(by: Int) { _dmRequestAccepted.tryEmit(DmRequestAcceptedEvent(by)) }
    override fun onDmTyping(peerId: Int, typing: Boolean) { _dmTyping.tryEmit(DmTypingEvent(peerId, typing)) }

    override fun onReaction(kind: String, fromName: String) {
        audio.playReactionTone(kind)
        // A blank sender name shows as "Seseorang".
        _reactionToast.value = "${fromName.ifBlank { "Seseorang" }} mengirim $kind"
    }

    override fun onReactionSent(kind: String, targetId: Int) {
        // The name remembered at send time wins over the member list and is removed once used.
        val name = reactionTargetNames.remove(targetId) ?: memberName(targetId)
        _reactionToast.value = if (name.isBlank()) "Reaksi $kind terkirim" else "Reaksi $kind terkirim ke $name"
    }

    override fun onReactionFailed(message: String) { _reactionToast.value = message }

    override fun onReactionFrozen(frozen: Boolean, minutes: Int) {
        // The freeze ends at the current wall-clock time plus the minutes, so 5 minutes adds 300
        // 000 ms; unfreezing resets it to 0.
        _selfReactionFrozenUntil.value = if (frozen) System.currentTimeMillis() + minutes * 60_000L else 0L
        _reactionToast.value = if (frozen) "Reaksi Anda dibekukan $minutes menit." else "Reaksi Anda dapat digunakan lagi."
    }

    override fun onPrivateConversationInvite(invite: PrivateConversationInvite) {
        _privateConversationInvite.value = invite
        audio.playPrivateInviteTone()
    }

    override fun onPrivateConversationJoined(roomId: String, ownerId: Int, members: List<Int>) {
        // Joining clears any open invite.
        _privateConversationInvite.value = null
        _privateConversationRoomId.value = roomId
        _privateConversationMemberIds.value = members.toSet()
        _privateConversationActive.value = true
    }

    override fun onPrivateConversationLeft() {
        _privateConversationActive.value = false
        _privateConversationRoomId.value = null
        _privateConversationMemberIds.value = emptySet()
    }

    override fun onPrivateConversationFailed(message: String) { _toast.value = message }

    override fun onPrivateConversationMember(userId: Int, active: Boolean, roomId: String) {
        updateMember(userId) { it.copy(isPrivateConversation = active) }
        // The member flag updates for any room, but the member set changes only for the room this
        // client is in.
        if (roomId.isNotEmpty() && roomId == _privateConversationRoomId.value) {
            _privateConversationMemberIds.update { if (active) it + userId else it - userId }
        }
    }

    /**
     * Replaces the whole denied set; hasUserPermission reads it.
     */
    override fun onUserPermissionsChanged(denied: Set<String>) { _deniedUserPermissions.value = denied }
}
