/*
 * Ties a capture side and a playback side together behind one object that the app drives for
 * push-to-talk and VOX audio. Both sides are built with lambdas for the context, scope and headset
 * checks. The init block then cross-wires their hooks: capture can ask whether output is active
 * and feed self-level and ducking into playback, and a focus loss in playback stops capture.
 * attachContext must run first; until then every context-based check returns false. On API 22 or
 * lower with no headset or Bluetooth device, capture suspends playback output, and a delayed
 * refresh restores the speaker route and output once capture ends.
 */
package id.landefen.free.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

import id.landefen.free.opus.DeviceAudioTier

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Facade audio PTT: capture (PTT/VOX) + playback.
 */
class AudioEngine {

    /**
     * Receives underrun counts from playback through the init wiring and supplies the effective
     * tier and the high-quality flag below.
     */
    val qualityManager = AudioQualityManager()
    /**
     * Every coroutine here runs on the IO dispatcher under a plain Job, so a failing child cancels
     * its siblings; after release cancels the scope, new launches on it never run their body.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Null until attachContext; capture and playback read it through lambdas, so they see the
     * value as soon as it is set.
     */
    @Volatile private var _appContext: android.content.Context? = null
    @Volatile private var _onCaptureStopped: (() -> Unit)? = null
    /**
     * True from a legacy startCapture until the delayed refresh resumes output; the
     * capture-stopped hook and stopCapture read it to decide which path restores playback.
     */
    @Volatile private var legacyPlaybackSuspendedForCapture = false
    /**
     * Holds the newest pending refresh, which is cancelled by each new refresh and by each legacy
     * capture start.
     */
    private var localRouteRefreshJob: Job? = null
    /**
     * Set only by release, so the capture-stopped hook schedules no refresh during teardown.
     */
    @Volatile private var releasing = false

    /**
     * The lambdas defer reads of the context and headset state until playback needs them, so
     * construction works before any context exists.
     */
    private val playback = AudioPlayback(
        appContext = { _appContext },
        scope = scope,
        hasHeadset = { hasHeadset() },
        hasWiredOrUsbHeadsetOutput = { hasWiredOrUsbHeadsetOutput() },
    )

    private val capture = AudioCapture(
        appContext = { _appContext },
        scope = scope,
        hasWiredOrUsbHeadsetOutput = { hasWiredOrUsbHeadsetOutput() },
    )

    /**
     * Hooks are wired here because each side calls into the other and both must exist first; each
     * lambda reads live state on every call.
     */
    init {
        playback.isCapturing = { capture.isCapturing }
        // Undoes a legacy suspension through a delayed refresh unless releasing, then calls the
        // caller's hook; an exception from that hook is swallowed so it does not propagate into
        // capture.
        capture.onCaptureStopped = {
            if (!releasing && legacyPlaybackSuspendedForCapture) {
                refreshPlaybackAfterLocalRouteChange()
            }
            try { _onCaptureStopped?.invoke() } catch (_: Exception) {}
        }
        capture.isOutputActive = { playback.isOutputActive() }
        capture.onSelfLevel = { buf, len -> playback.pushSelfLevel(buf, len) }
        capture.setMonitorDuck = { has -> playback.setMonitorDuck(has) }
        capture.resetMonitor = { playback.resetMonitor() }
        capture.clearOutputVuIfIdle = { playback.clearOutputVuIfIdle() }
        // Losing audio focus on the playback side ends any local capture.
        playback.onAudioFocusLost = { capture.stopCapture() }
        playback.onUnderrun = { qualityManager.recordUnderrun(it) }
    }

    val level: StateFlow<Float> get() = playback.level
    val micLevel: StateFlow<Float> get() = capture.micLevel

    var onCaptureStopped: (() -> Unit)?
        get() = _onCaptureStopped
        set(value) { _onCaptureStopped = value }

    /**
     * Stored on BluetoothMicRouter rather than on this instance, so setting it from any engine
     * replaces the single shared handler.
     */
    var onBluetoothHeadsetHangup: (() -> Unit)?
        get() = BluetoothMicRouter.onHeadsetHangup
        set(value) { BluetoothMicRouter.onHeadsetHangup = value }

    var onVoxVoiceStart: (() -> Unit)?
        get() = capture.onVoxVoiceStart
        set(value) { capture.onVoxVoiceStart = value }

    var onVoxSilence: (() -> Unit)?
        get() = capture.onVoxSilence
        set(value) { capture.onVoxSilence = value }

    var onVoxDetecting: ((Float, Float) -> Unit)?
        get() = capture.onVoxDetecting
        set(value) { capture.onVoxDetecting = value }

    var onRemoteAudioFinished: ((Int) -> Unit)?
        get() = playback.onRemoteAudioFinished
        set(value) { playback.onRemoteAudioFinished = value }

    var onDisplayTimeout: ((Int) -> Unit)?
        get() = playback.onDisplayTimeout
        set(value) { playback.onDisplayTimeout = value }

    /**
     * Keeps the application context rather than the one passed in, then loads tones and starts
     * device monitoring with it; calling again replaces the context and repeats both steps.
     */
    fun attachContext(context: android.content.Context) {
        _appContext = context.applicationContext
        playback.loadTones(context.applicationContext)
        capture.startDeviceMonitoring(context.applicationContext)
    }

    /**
     * Counts only wired and USB outputs; Bluetooth is checked by hasBluetoothAudioDevice, and
     * hasPttHeadset combines the two.
     */
    fun hasHeadset(): Boolean {
        return hasWiredOrUsbHeadsetOutput()
    }

    /**
     * Returns false without a context or AudioManager; on API 23 and up it scans outputs for the
     * five wired and USB types, and below that it uses the deprecated wired-headset flag.
     */
    private fun hasWiredOrUsbHeadsetOutput(): Boolean {
        val ctx = _appContext ?: return false
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
            }
        }
        @Suppress("DEPRECATION")
        return am.isWiredHeadsetOn
    }

    /**
     * Returns the launched job at once. For example, on API 22 with no wired, USB or Bluetooth
     * device, the pending refresh is cancelled and output suspended before capture begins; on API
     * 23 or with any headset, capture starts directly.
     */
    fun startCapture(
        onBatch: (List<ByteArray>) -> Unit,
        allowPttIntro: Boolean = true,
        allowVoxAutoStop: Boolean = false,
    ): Job = scope.launch {
        // Android lama tanpa headset/Bluetooth: output playback ditahan selama capture lokal.
        if (legacyLooksLikeTrackKiller) {
            localRouteRefreshJob?.cancel()
            legacyPlaybackSuspendedForCapture = true
            playback.suspendOutputForLegacyLocalCapture()
        }
        capture.startCapture(onBatch, allowPttIntro, allowVoxAutoStop)
    }

    /**
     * The flag is read before stopping because the stopped hook handles the suspended case; only
     * when no legacy suspension was active is a refresh scheduled here to rebuild output tracks
     * after the route change.
     */
    fun stopCapture(releaseBluetoothRoute: Boolean = true) {
        val legacyWasSuspended = legacyPlaybackSuspendedForCapture
        capture.stopCapture(releaseBluetoothRoute)
        if (!legacyWasSuspended) {
            refreshPlaybackAfterLocalRouteChange()
        }
    }

    /**
     * True only on API 22 or lower with a context attached and no wired, USB or Bluetooth audio
     * device; it is evaluated on each read, so plugging in a headset changes the answer.
     */
    private val legacyLooksLikeTrackKiller: Boolean
        get() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return false
            if (_appContext == null) return false
            return !hasWiredOrUsbHeadsetOutput() && !hasBluetoothAudioDevice()
        }

    /**
     * Cancelling first leaves only the newest refresh alive; it then waits 650 ms and gives up if
     * capture has started again in the meantime.
     */
    fun refreshPlaybackAfterLocalRouteChange() {
        localRouteRefreshJob?.cancel()
        localRouteRefreshJob = scope.launch {
            delay(650L)
            if (capture.isCapturing) return@launch
            // In the legacy case the speakerphone is switched off and back on with an 80 ms gap,
            // capture is rechecked in between, and a further 150 ms passes before output is
            // touched, for 650 + 80 + 150 = 880 ms in all.
            if (legacyLooksLikeTrackKiller) {
                val am = _appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    try {
                        @Suppress("DEPRECATION")
                        am.isSpeakerphoneOn = false
                        delay(80L)
                        if (capture.isCapturing) return@launch
                        @Suppress("DEPRECATION")
                        am.isSpeakerphoneOn = true
                        Log.i("AudioEngine", "restored legacy POC speaker route after local PTT")
                        delay(150L)
                    } catch (e: CancellationException) {
                        // A newer refresh or a new capture cancelled this one: it ends here.
                        throw e
                    } catch (e: Exception) {
                        // Any other failure is only logged, and the refresh still goes on to
                        // rebuild output.
                        Log.w("AudioEngine", "legacy speaker route restore failed", e)
                    }
                }
            }
            // Capture is checked again after all the waits, so output tracks are invalidated and a
            // legacy suspension is cleared only while capture is still idle.
            if (!capture.isCapturing) {
                playback.invalidateOutputTracksAfterLocalRouteChange()
                if (legacyPlaybackSuspendedForCapture) {
                    playback.resumeOutputAfterLegacyLocalCapture()
                    legacyPlaybackSuspendedForCapture = false
                }
            }
        }
    }

    val isBluetoothMicRoutingActive: Boolean get() = BluetoothMicRouter.ownedByRakom
    fun hasBluetoothMic(): Boolean = _appContext?.let { BluetoothMicRouter.hasBluetoothMic(it) } ?: false
    fun hasBluetoothAudioDevice(): Boolean = _appContext?.let { BluetoothMicRouter.hasBluetoothAudioDevice(it) } ?: false
    fun beginBluetoothMicRouting(): Boolean = _appContext?.let { BluetoothMicRouter.begin(it) } ?: false
    /**
     * Success is read from ownedByRakom after acquire rather than from a return value; without a
     * context it returns false without trying.
     */
    suspend fun prepareBluetoothMic(): Boolean {
        val context = _appContext ?: return false
        BluetoothMicRouter.acquire(context)
        return BluetoothMicRouter.ownedByRakom
    }
    fun releaseBluetoothMicRouting() = BluetoothMicRouter.release()
    fun setUseBluetoothMic(enabled: Boolean) { capture.preferBluetoothMic = enabled }
    fun setMicGain(gain: Float) = capture.setMicGain(gain)
    fun setPttIntro(enabled: Boolean, sendToRemote: Boolean, file: String, volume: Float) =
        capture.setPttIntro(enabled, sendToRemote, file, volume)
    fun noteLocalPttIntroStarted() = capture.noteLocalIntroStarted()
    fun setStereoCapture(enabled: Boolean) { capture.isStereo = enabled }
    /**
     * Example: 0, 1 and 3 all become 1, and only 2 turns on never-drop-frames in playback.
     */
    fun setAudioProfile(profile: Int) {
        // Hanya profil 2 yang dipertahankan; selain itu jatuh ke profil 1.
        val clamped = if (profile == 2) 2 else 1
        capture.audioProfileManual = clamped
        capture.audioProfile = clamped
        playback.setNeverDropFrames(clamped == 2)
    }
    /**
     * Both the router's device check and the route check must be true; with no context the result
     * is false.
     */
    fun shouldUseBluetoothMicAutomatically(): Boolean {
        val context = _appContext ?: return false
        return BluetoothMicRouter.hasBluetoothAudioDevice(context) &&
            AudioDeviceRoutes.shouldUseBluetoothMicAutomatically(context)
    }
    fun hasPttHeadset(): Boolean = hasHeadset() || hasBluetoothAudioDevice()
    val audioProfile: Int get() = capture.audioProfileManual

    var isAudioQualityHighQuality: Boolean
        get() = qualityManager.userWantsHighQuality
        set(value) { qualityManager.userWantsHighQuality = value }

    fun effectiveAudioTier(): DeviceAudioTier = qualityManager.effectiveTier

    fun setAudioProcess(enabled: Boolean) { capture.audioProcess = enabled }
    fun isReceivingStereo(): Boolean = playback.isReceivingStereo()

    fun setVoxConfig(enabled: Boolean, threshold: Float, hangMs: Int) =
        capture.setVoxConfig(enabled, threshold, hangMs)
    fun startVoxMonitor() = capture.startVoxMonitor()
    fun stopVoxMonitor() = capture.stopVoxMonitor()

    fun startLevelMonitor() = capture.startLevelMonitor()
    fun stopLevelMonitor() = capture.stopLevelMonitor()

    fun startPlayback() = playback.startPlayback()
    fun stopPlayback() = playback.stopPlayback()
    fun submitAudio(speakerId: Int, packet: String, overlay: Boolean) =
        playback.submitAudio(speakerId, packet, overlay)
    fun submitAudioFrame(speakerId: Int, opus: ByteArray, seq: Int, overlay: Boolean) =
        playback.submitAudioFrame(speakerId, opus, seq, overlay)
    fun preWarmOverlayTrack(speakerId: Int) = playback.preWarmOverlayTrack(speakerId)
    fun onRemoteTalkStart(speakerId: Int) = playback.onRemoteTalkStart(speakerId)
    fun onRemoteTalkEnd(speakerId: Int) = playback.onRemoteTalkEnd(speakerId)
    fun resetPlaybackStreams() = playback.resetPlaybackStreams()
    fun setMuted(value: Boolean) = playback.setMuted(value)
    fun setAudioMode(mode: PttAudioMode) = playback.setAudioMode(mode)
    fun setRemoteLoudnessMb(mb: Int) = playback.setRemoteLoudnessMb(mb)
    fun setPlaybackQueueFrames(frames: Int) = playback.setPlaybackQueueFrames(frames)
    fun setAudioGateClosed(value: Boolean) = playback.setAudioGateClosed(value)
    fun setMeEndToneVolume(volume: Float) = playback.setMeEndToneVolume(volume)
    fun setRemoteEndToneVolume(volume: Float) = playback.setRemoteEndToneVolume(volume)
    fun setMeEndToneFile(file: String) = playback.setMeEndToneFile(file)
    fun setRemoteEndToneFile(file: String) = playback.setRemoteEndToneFile(file)
    fun setStartToneVolume(volume: Float) = playback.setStartToneVolume(volume)
    fun playConnectedTone() = playback.playConnectedTone()
    /**
     * Releases the Bluetooth route after the tone's reported duration plus 100 ms, or 250 + 100 =
     * 350 ms when the duration is zero or less; a 400 ms tone, for example, releases after 500 ms.
     */
    fun playPttEndTone(throughBluetooth: Boolean = false) {
        val durationMs = playback.playPttEndTone(throughBluetooth)
        if (throughBluetooth) scope.launch {
            // Jangan ganti rute lebih cepat dari durasi nada.
            delay((if (durationMs > 0L) durationMs else 250L) + 100L)
            BluetoothMicRouter.release()
        }
    }
    /**
     * When ownedByRakom, waits for the input route to settle before the tone plays; the result is
     * whatever playback reports.
     */
    suspend fun playHeadsetStartTone(volume: Float): Boolean {
        _appContext?.let { context ->
            if (BluetoothMicRouter.ownedByRakom) BluetoothMicRouter.awaitInputSettled(context)
        }
        return playback.playHeadsetStartTone(volume)
    }
    fun playHeadsetEndTone(
        volume: Float,
        releaseBluetoothWhenDone: Boolean,
        onComplete: () -> Unit = {},
    ) {
        // Once the body has started, the finally block releases the route and calls onComplete
        // even if the wait or the tone throws or the job is cancelled.
        scope.launch {
            try {
                _appContext?.let { context ->
                    if (releaseBluetoothWhenDone && BluetoothMicRouter.ownedByRakom) {
                        Log.i("AudioEngine", "nada akhir menunggu rute SCO siap")
                        BluetoothMicRouter.awaitInputSettled(context)
                    }
                }
                playback.playHeadsetEndTone(volume)
            } finally {
                if (releaseBluetoothWhenDone) BluetoothMicRouter.release()
                onComplete()
            }
        }
    }
    fun playPokeTone() = playback.playPokeTone()
    fun playReactionTone(kind: String) = playback.playReactionTone(kind)
    fun playTonePreview(file: String, volume: Float = 1f) = playback.playTonePreview(file, volume)
    fun playPttIntroLocal(file: String, volume: Float = 1f) = playback.playPttIntroLocal(file, volume)
    fun playPrivateInviteTone() = playback.playPrivateInviteTone()
    fun playInboxTone() = playback.playInboxTone()
    /** Tidak melakukan apa-apa. */
    @Suppress("UNUSED_PARAMETER")
    fun setRtt(rttMs: Int) { }
    /** Tidak melakukan apa-apa. */
    @Suppress("UNUSED_PARAMETER")
    fun setEncoderBitrate(bps: Int) { }
    fun setNetworkProtection(lossPercent: Int, jitterMs: Int) =
        capture.setNetworkProtection(lossPercent, jitterMs)
    fun release() {
        // Set first so the onCaptureStopped hook fired by stopCapture below does not schedule a
        // route refresh during teardown. Cancelling the scope ends any capture start, tone or
        // route change still pending on it.
        releasing = true
        scope.cancel()
        localRouteRefreshJob?.cancel()
        localRouteRefreshJob = null
        // Legacy state is cleared and output resumed regardless of whether a suspension was
        // active, so teardown never leaves playback suspended.
        legacyPlaybackSuspendedForCapture = false
        playback.resumeOutputAfterLegacyLocalCapture()
        // If stopping capture fires the stopped hook, releasing makes it skip the refresh, but the
        // caller's onCaptureStopped still runs; playback is stopped last.
        capture.stopCapture()
        capture.stopDeviceMonitoring()
        playback.stopPlayback()
    }
}
