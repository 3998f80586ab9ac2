/*
 * Records the microphone for push-to-talk, shapes the PCM and prepares an Opus encoder, and also
 * runs lighter mono recorders that trigger VOX or drive a level meter. startCapture claims the
 * atomic capturing flag, settles a Bluetooth or phone input, picks a CaptureProfile, opens an
 * AudioRecord through several fallbacks, attaches platform effects, builds the encoder and then
 * launches runCaptureLoop. stopCapture and failCapture undo that state and both end by calling
 * onCaptureStopped. Device callbacks keep a cached guess of whether the preferred input can record
 * stereo, and currentProfile reads that guess at the next press. The VOX and level monitors share
 * micLevel and smoothedMicLevel with capture, and neither starts while a capture is running.
 */
package id.landefen.free.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import id.landefen.free.data.PttMediaButtonCapture
import id.landefen.free.opus.DeviceAudioTier
import id.landefen.free.opus.NativeOpus
import id.landefen.free.opus.OpusFormat

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Jumlah frame per baca capture.
const val CAPTURE_FRAMES_PER_READ = 1

/**
 * appContext may return null; device queries, stored channel counts, Bluetooth selection and the
 * intro tone are then skipped. Every coroutine here (capture loop, VOX, level meter, Bluetooth
 * watchdog) runs in the supplied scope.
 */
class AudioCapture(
    private val appContext: () -> Context?,
    private val scope: CoroutineScope,
    private val hasWiredOrUsbHeadsetOutput: () -> Boolean
) {
    /**
     * Invoked at the end of both stopCapture and failCapture, after everything is released; any
     * exception it throws is swallowed.
     */
    var onCaptureStopped: (() -> Unit)? = null
    // Callbacks untuk VOX — host menghubungkan ke sinyal PTT
    var onVoxDetecting: ((active: Float, threshold: Float) -> Unit)? = null
    /**
     * Fired by the VOX loop after VOX_ATTACK_FRAMES consecutive frames above threshold;
     * voxMonitoring is cleared just before the call, and the monitor's recorder is released only
     * after the callback returns.
     */
    var onVoxVoiceStart: (() -> Unit)? = null
    var onVoxSilence: (() -> Unit)? = null
    /**
     * Read by the VOX loop: while it returns true, a frame above threshold resets the attack count
     * instead of advancing it.
     */
    var isOutputActive: () -> Boolean = { false }
    var onSelfLevel: (ShortArray, Int) -> Unit = { _, _ -> }
    /**
     * Called once per startCapture, before the recorder opens, with whether output goes to a wired
     * or USB headset.
     */
    var setMonitorDuck: (Boolean) -> Unit = {}
    /**
     * Called on every stop, failure or late abort of a capture, undoing what setMonitorDuck set.
     */
    var resetMonitor: () -> Unit = {}
    /**
     * Called after capture ends so the meter for playback can be zeroed when nothing is playing.
     */
    var clearOutputVuIfIdle: () -> Unit = {}

    /** Profil audio aktif: 1 = VOIP, 2 = MUSIC. */
    @Volatile var audioProfile: Int = 1
    /** Profil manual dari UI — dipakai saat tidak ada input USB. */
    @Volatile var audioProfileManual: Int = 1
    /** Persentase packet loss yang diset ke encoder untuk inband FEC. */
    @Volatile internal var networkProtectionPercent: Int = 10

    /**
     * Bands are tested from the worst down, and either metric alone is enough. Example: loss 3%
     * with jitter 120 ms maps to 20 because jitter ≥ 100, while loss 1% with jitter 20 ms maps to
     * 5. The value is read only in createEncoder, so a change takes effect at the next capture
     * start.
     */
    fun setNetworkProtection(lossPercent: Int, jitterMs: Int) {
        // Map metrik jaringan mentah ke level proteksi FEC (5-10-15-20-25%)
        networkProtectionPercent = when {
            lossPercent >= 15 || jitterMs >= 180 -> 25
            lossPercent >= 8 || jitterMs >= 100 -> 20
            lossPercent >= 4 || jitterMs >= 60 -> 15
            lossPercent >= 2 || jitterMs >= 35 -> 10
            else -> 5
        }
    }

    /** True kalau pakai 2 channel (stereo), false kalau 1 (mono). */
    @Volatile var isStereo: Boolean = false
    /**
     * Switches capture to the VOICE_COMMUNICATION source and lets attachCaptureEffects install
     * AEC, AGC and, in MUSIC profile, noise suppression; the VOX and level monitors do not read
     * it.
     */
    @Volatile var audioProcess = false
    /**
     * Only one of the conditions for a Bluetooth mic: startCapture also needs the route setting to
     * ask for Bluetooth input and a Bluetooth audio device to be present.
     */
    @Volatile var preferBluetoothMic = false

    /**
     * Written by refreshPassiveAudioCapabilities. It starts true, so an input with no information
     * may try stereo, and the mono fallback in startCapture handles a refusal.
     */
    @Volatile private var passiveStereoCandidate: Boolean = true
    /**
     * Key of the highest-priority input, as type:id:productName, under which the channel count
     * that last opened is stored and read.
     */
    @Volatile private var activeInputKey: String = "default"

    /**
     * Read by startCapture at each press; setPttIntro keeps the previous file when given a blank
     * name and clamps the volume to 0..1.
     */
    @Volatile private var introEnabled: Boolean = true
    @Volatile private var introToneFile: String = "ptt_tone_17.wav"
    @Volatile private var introVolume: Float = 0.75f

    /**
     * Effects attached to the capture session. They are kept in fields so stopCapture and
     * failCapture can release them, and they are null when audioProcess is off or an effect is
     * unavailable.
     */
    @Volatile private var agc: AutomaticGainControl? = null
    @Volatile private var noiseSuppressor: NoiseSuppressor? = null
    @Volatile private var aec: AcousticEchoCanceler? = null
    /**
     * Current capture recorder; the Bluetooth watchdog compares it by identity and stops once it
     * has been replaced or cleared.
     */
    @Volatile private var record: AudioRecord? = null
    /**
     * Set only after recording is confirmed; releaseEncoder clears it on every stop or failure
     * path.
     */
    @Volatile private var encoder: NativeOpus? = null

    /**
     * Watchdog that polls the SCO state during a Bluetooth-mic capture; it is cancelled before a
     * new one is launched and on stop or failure.
     */
    private var bluetoothRouteJob: Job? = null
    /**
     * Registered once by startDeviceMonitoring; null means no callback is registered.
     */
    private var audioDeviceCallback: AudioDeviceCallback? = null

    private var captureJob: Job? = null

    /**
     * Single owner token for a capture: getAndSet(true) in startCapture rejects a second start,
     * and stop or fail clear it. Because startCapture suspends, it rechecks the flag after the
     * Bluetooth wait and again before launching the loop, to notice a stop that arrived in
     * between.
     */
    internal val capturing = AtomicBoolean(false)

    /**
     * Per-press settings passed to createAudioRecord, createEncoder and the capture loop;
     * noiseGate reaches the loop as useNoiseGate.
     */
    internal data class CaptureProfile(
        val name: String,
        val sampleRate: Int,
        val frameSamples: Int,
        val channels: Int,
        val bitrate: Int,
        val application: Int,
        val noiseGate: Boolean
    ) {
        // Interleaved shorts per frame: 960 samples give 1920 shorts in stereo and 960 in mono.
        val frameShorts: Int = frameSamples * channels
    }

    /** Profil capture saat PTT ditekan; stereo hanya bila diminta dan input mendukung. */
    private fun currentProfile(forceMono: Boolean): CaptureProfile {
        // Stereo needs isStereo, the passive stereo guess and no forceMono, all three. With
        // stereo, the stereo bitrate wins even in MUSIC mode; otherwise MUSIC mode (audioProfile
        // 2) uses the music mono rate and VOIP uses the tier's rate. Example: isStereo true with a
        // stored channel count of 1 for this input yields a mono 48 kHz profile.
        val effectiveProfile = audioProfile
        val stereo = isStereo && passiveStereoCandidate && !forceMono
        val musicMode = effectiveProfile == 2
        val channels = if (stereo) 2 else 1
        val tier = OpusFormat.activeTier
        return CaptureProfile(
            name = if (stereo) "opus-48k-stereo" else "opus-48k-mono",
            sampleRate = CLEAR_SAMPLE_RATE,
            frameSamples = CLEAR_FRAME_SAMPLES,
            channels = channels,
            bitrate = when {
                stereo -> OpusFormat.BITRATE_MUSIC_STEREO
                musicMode -> OpusFormat.BITRATE_MUSIC_MONO
                else -> OpusFormat.bitrateVoipFor(tier)
            },
            application = if (musicMode) OpusFormat.APPLICATION_AUDIO else OpusFormat.APPLICATION_VOIP,
            noiseGate = false
        )
    }

    /**
     * Profile for the Bluetooth HFP path: always mono, with the same 48 kHz rate and 960-sample
     * frame, and with bitrate and application chosen from audioProfile as in the mono phone case.
     */
    private fun hfpProfile(): CaptureProfile {
        val musicMode = audioProfile == 2
        val tier = OpusFormat.activeTier
        return CaptureProfile(
            name = "hfp-48k-mono",
            sampleRate = CLEAR_SAMPLE_RATE,
            frameSamples = CLEAR_FRAME_SAMPLES,
            channels = 1,
            bitrate = if (musicMode) OpusFormat.BITRATE_MUSIC_MONO else OpusFormat.bitrateVoipFor(tier),
            application = if (musicMode) OpusFormat.APPLICATION_AUDIO else OpusFormat.APPLICATION_VOIP,
            noiseGate = false
        )
    }

    /**
     * Any channel count other than 2 is opened as mono.
     */
    private fun channelConfigFor(channels: Int): Int {
        return if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    }

    fun setPttIntro(enabled: Boolean, sendToRemote: Boolean, file: String, volume: Float) {
        introEnabled = enabled
        // Snapshotted by startCapture, so a change during a transmission applies from the next
        // one.
        introSendToRemote = sendToRemote
        if (!file.isBlank()) {
            introToneFile = file
        }
        introVolume = volume.coerceIn(0f, 1f)
    }

    /**
     * The timestamp is snapshotted by startCapture and handed to the capture loop together with
     * the intro PCM.
     */
    fun noteLocalIntroStarted() {
        localIntroStartedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Needs API 23 or newer. The callback is registered only once, on the main looper, and the
     * stereo guess is refreshed at once so it is current before the first device event.
     */
    fun startDeviceMonitoring(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (audioDeviceCallback == null) {
            val callback = AudioDeviceCallback()
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
            audioDeviceCallback = callback
        }
        refreshPassiveAudioCapabilities()
    }

    /**
     * Before API 23 nothing was registered, so it returns early; otherwise it unregisters through
     * the current context and forgets the callback.
     */
    fun stopDeviceMonitoring() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val callback = audioDeviceCallback ?: return
        appContext()?.getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(callback)
        audioDeviceCallback = null
    }

    /**
     * Any added or removed device re-evaluates which input is preferred and whether it is a stereo
     * candidate.
     */
    private inner class AudioDeviceCallback : android.media.AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refreshPassiveAudioCapabilities()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refreshPassiveAudioCapabilities()
        }
    }

    /**
     * Picks the input with the highest devicePriority and derives passiveStereoCandidate from it,
     * in this order: a channel count stored by rememberWorkingChannels under the same key, then
     * the largest positive count the device reports, then true when nothing is known. Example: a
     * USB device that reports 2 channels but has a stored count of 1 is treated as mono, because
     * the stored count comes from an actual open.
     */
    private fun refreshPassiveAudioCapabilities() {
        val context = appContext() ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        val preferredInput = inputs
            .maxByOrNull { devicePriority(it.type) }
        
        // With no inputs listed, fall back to the default key and allow stereo.
        if (preferredInput == null) {
            activeInputKey = "default"
            passiveStereoCandidate = true
            return
        }
        
        activeInputKey = "${preferredInput.type}:${preferredInput.id}:${preferredInput.productName}"
        // Zero or negative counts are dropped, so an empty report falls through to the optimistic
        // default.
        val reportedChannels = preferredInput.channelCounts.filter { it > 0 }
        
        val cached = context.getSharedPreferences("audio_capabilities", Context.MODE_PRIVATE).getInt(activeInputKey, 0)
        passiveStereoCandidate = when {
            cached > 0 -> cached >= 2
            reportedChannels.isNotEmpty() -> reportedChannels.maxOrNull()!! >= 2
            else -> true
        }
        Log.i(TAG, "Passive input=$activeInputKey reported=${reportedChannels.joinToString()} stereoCandidate=$passiveStereoCandidate")
    }

    /**
     * Ranks USB above wired headset above Bluetooth SCO above the built-in mic, with other types
     * at 0; maxByOrNull keeps the first device among equal ranks. A built-in mic plus a USB
     * headset resolves to the USB device.
     */
    private fun devicePriority(type: Int): Int = when (type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 30 // wired_headset
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 20 // bluetooth_sco
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_HEADSET -> 40 // usb_audio
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> 10 // builtin_mic
        else -> 0
    }

    /**
     * Stores the channel count that actually opened under activeInputKey. A stereo attempt that
     * fell back to mono therefore makes the next refresh treat this input as mono.
     */
    private fun rememberWorkingChannels(channels: Int) {
        appContext()?.getSharedPreferences("audio_capabilities", Context.MODE_PRIVATE)
            ?.edit()?.putInt(activeInputKey, channels)?.apply()
    }

    val isCapturing: Boolean
        get() = capturing.get()

    /**
     * Clamped to 1..5 by setMicGain; the monitors pass it to updateMicLevel, so it also scales the
     * level that VOX compares with its threshold.
     */
    @Volatile internal var captureGain = DEFAULT_CAPTURE_GAIN
    fun setMicGain(gain: Float) {
        captureGain = gain.coerceIn(1f, 5f)
    }

    /**
     * Shared by capture and both monitors; every stop path resets it and smoothedMicLevel to 0.
     */
    private val _micLevel = MutableStateFlow(0f)
    val micLevel: StateFlow<Float> = _micLevel.asStateFlow()
    @Volatile internal var smoothedMicLevel = 0f

    /**
     * Computes the RMS of count samples after gain and scales it so that full scale maps to 3.5,
     * then clamps to 0..1. The level rises instantly and falls with a 0.8/0.2 blend. Example: RMS
     * 3000 gives 3000/32768×3.5 ≈ 0.32; if the previous level was 0.5, the new level is 0.5×0.8 +
     * 0.32×0.2 ≈ 0.46. A count ≤ 0 leaves the level unchanged. The VOX loop compares
     * smoothedMicLevel with voxThreshold.
     */
    internal fun updateMicLevel(buf: ShortArray, count: Int, gain: Float) {
        if (count <= 0) return
        var sumSq = 0.0
        for (i in 0 until count) {
            val s = buf[i] * gain
            sumSq += s.toDouble() * s
        }
        val rms = sqrt(sumSq / count)
        val norm = (rms / 32768.0 * 3.5).coerceIn(0.0, 1.0).toFloat()
        smoothedMicLevel = if (norm > smoothedMicLevel) norm else smoothedMicLevel * 0.8f + norm * 0.2f
        _micLevel.value = smoothedMicLevel
    }

    @Volatile private var localIntroStartedAt = 0L
    @Volatile private var introSendToRemote = false

    internal fun softClip(sample: Float): Short {
        // Clip gate threshold varies by tier (see OpusFormat.clipThresholdFor)
        val threshold = OpusFormat.clipThresholdFor(OpusFormat.activeTier)
        // Samples up to the tier threshold pass unchanged. Above it, the excess is divided by the
        // soft zone between the threshold and 32767 and mapped through 1 − e^−x, so the output
        // approaches full scale without reaching it. A sample at 32767 has x = 1 and lands at
        // threshold + 0.632 × softZone. coerceAtLeast(1) keeps the division defined if the
        // threshold reaches 32767.
        val softZone = 32767f - threshold
        val abs = kotlin.math.abs(sample)
        if (abs <= threshold) return sample.toInt().coerceIn(-32768, 32767).toShort()
        val sign = if (sample < 0f) -1f else 1f
        val x = (abs - threshold) / softZone.coerceAtLeast(1f)
        val compressed = threshold + softZone * (1f - kotlin.math.exp(-x))
        return (compressed * sign).toInt().coerceIn(-32768, 32767).toShort()
    }

    // DC Blocker: high-pass filter mencegah DC offset merusak dynamic range
    private var dcX1L = 0f; private var dcY1L = 0f
    /**
     * Filter memory for left and right. It carries across calls so that consecutive frames are
     * filtered continuously, and resetDcBlocker clears it at each capture start.
     */
    private var dcX1R = 0f; private var dcY1R = 0f
    private val DC_ALPHA = 0.9895f

    /**
     * First-order high-pass y = x − x₁ + α·y₁, applied in place. Stereo input is interleaved L,R,
     * and the loop stops at count − 1, so an odd trailing sample is left untouched. Example with a
     * constant 1000 from a cleared state: the outputs are 1000, then 989.5, then about 979,
     * decaying toward 0, which removes the offset.
     */
    internal fun applyDcBlocker(pcm: ShortArray, count: Int, channels: Int) {
        if (channels == 2) {
            var i = 0
            while (i < count - 1) {
                val xL = pcm[i].toFloat(); val yL = xL - dcX1L + DC_ALPHA * dcY1L
                dcX1L = xL; dcY1L = yL; pcm[i] = yL.toInt().coerceIn(-32768, 32767).toShort()
                val xR = pcm[i+1].toFloat(); val yR = xR - dcX1R + DC_ALPHA * dcY1R
                dcX1R = xR; dcY1R = yR; pcm[i+1] = yR.toInt().coerceIn(-32768, 32767).toShort()
                i += 2
            }
        } else {
            for (i in 0 until count) {
                val x = pcm[i].toFloat()
                val y = x - dcX1L + DC_ALPHA * dcY1L
                dcX1L = x; dcY1L = y; pcm[i] = y.toInt().coerceIn(-32768, 32767).toShort()
            }
        }
    }

    /**
     * Must run before each capture so the previous transmission's filter state does not affect the
     * first samples.
     */
    private fun resetDcBlocker() {
        dcX1L = 0f; dcY1L = 0f; dcX1R = 0f; dcY1R = 0f
    }

    // Peak Limiter: mencegah clipping sebelum encode
    private var limiterGain = 1f
    /**
     * The limiter gain persists across frames; startCapture resets it to 1.
     */
    private val LIMITER_THRESHOLD = 27851.951f
    private val LIMITER_RELEASE = 0.005f

    /**
     * Measures the frame's peak. If the peak exceeds LIMITER_THRESHOLD, the gain drops at once to
     * threshold/peak, with a floor of 0.1; otherwise the gain recovers by LIMITER_RELEASE per
     * call, up to 1. Example: a peak of 32000 gives 27851.951/32000 ≈ 0.870, and climbing back to
     * 1 then takes about 26 quiet frames. The gain is applied to the whole frame only while it is
     * below 1.
     */
    internal fun applyPeakLimiter(pcm: ShortArray, count: Int) {
        var peak = 0f
        for (i in 0 until count) { val a = abs(pcm[i].toFloat()); if (a > peak) peak = a }
        val targetGain = if (peak > LIMITER_THRESHOLD && peak > 0f) (LIMITER_THRESHOLD / peak).coerceIn(0.1f, 1f) else 1f
        limiterGain = if (targetGain < limiterGain) targetGain else (limiterGain + LIMITER_RELEASE).coerceAtMost(1f)
        if (limiterGain < 1f) {
            for (i in 0 until count) { pcm[i] = (pcm[i] * limiterGain).toInt().coerceIn(-32768, 32767).toShort() }
        }
    }

    /** Resolve profil efektif saat PTT ditekan — deteksi USB input secara runtime. */
    private fun resolveEffectiveAudioProfile(): Int {
        // Any USB input present forces profile 2 (audio application). Otherwise, or when the
        // context, API level or AudioManager is missing, the manual UI choice is returned.
        // startCapture stores the result into audioProfile before building the profile.
        val ctx = appContext() ?: return audioProfileManual
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return audioProfileManual
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return audioProfileManual
        val usbInput = am.getDevices(AudioManager.GET_DEVICES_INPUTS).any {
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
        }
        return if (usbInput) {
            Log.i(TAG, "USB audio input terdeteksi — pakai APPLICATION_AUDIO otomatis")
            2
        } else audioProfileManual
    }

    /**
     * Returns null, after closing the instance, if construction or encoderInit fails. The setters
     * then run in a fixed order: complexity and bitrate from the tier and profile, channels forced
     * to the profile count, a signal hint on HIGH_QUALITY only, then DTX off, inband FEC on, and
     * the expected loss taken from networkProtectionPercent so that FEC sizing follows
     * setNetworkProtection.
     */
    private fun createEncoder(profile: CaptureProfile): NativeOpus? {
        val enc = try {
            NativeOpus()
        } catch (e: Throwable) {
            Log.w(TAG, "NativeOpus create gagal: ${e.message}")
            return null
        }
        val st = enc.encoderInit(profile.sampleRate, profile.channels, profile.application)
        if (st != 0) {
            Log.w(TAG, "opus encoderInit gagal: $st")
            enc.close()
            return null
        }

        // Tier-aware encoder configuration
        val tier = OpusFormat.activeTier
        val complexity = OpusFormat.complexityFor(tier)
        enc.encoderSetComplexity(complexity)
        enc.encoderSetBitrate(profile.bitrate)

        // Paksa jumlah channel encoder sesuai profil
        enc.encoderSetForceChannels(profile.channels)

        // HIGH_QUALITY: set signal hint
        when (tier) {
            DeviceAudioTier.HIGH_QUALITY -> {
                // OPUS_SIGNAL_MUSIC (3002) untuk music; OPUS_SIGNAL_VOICE (3001) untuk voice
                // Stereo dianggap music (OPUS_SIGNAL_MUSIC), mono pakai voice hint
                val isMusic = (audioProfile == 2)
                // Stereo or MUSIC gets the music hint; mono VOIP gets the voice hint.
                val signalHint = if (isMusic || profile.channels == 2) OpusFormat.SIGNAL_MUSIC else OpusFormat.SIGNAL_VOICE
                enc.encoderSetSignal(signalHint)

                Log.d(TAG,
                    "Encoder HIGH_QUALITY: bitrate=${profile.bitrate} complexity=$complexity " +
                    "signal=$signalHint fec=1 loss=10%")
            }
            DeviceAudioTier.CONSERVATIVE -> {
                Log.d(TAG,
                    "Encoder CONSERVATIVE: bitrate=${profile.bitrate} complexity=$complexity")
            }
        }
        enc.encoderSetDtx(0)
        enc.encoderSetInbandFec(1)
        enc.encoderSetPacketLossPerc(networkProtectionPercent)
        return enc
    }

    /**
     * runCatching keeps a failing native release from skipping close, and the field is cleared in
     * every case.
     */
    private fun releaseEncoder() {
        runCatching { encoder?.encoderRelease() }
        runCatching { encoder?.close() }
        encoder = null
    }

    /**
     * Each effect is created and enabled on its own; a missing or throwing effect is logged and
     * skipped without affecting the others or the capture.
     */
    private fun attachCaptureEffects(sessionId: Int) {
        // Tanpa audioProcess semua DSP hardware dilewati
        if (!audioProcess) return

        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sessionId)?.apply { enabled = true }
            }
        } catch (e: Exception) { Log.w(TAG, "AEC gagal: ${e.message}") }
        try {
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sessionId)?.apply { enabled = true }
            }
        } catch (e: Exception) { Log.w(TAG, "AGC gagal: ${e.message}") }
        // NoiseSuppressor hanya dipasang pada profil MUSIC; pada mode VOIP dilewati.
        if (audioProfile == 2) {
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(sessionId)?.apply { enabled = true }
                }
            } catch (e: Exception) { Log.w(TAG, "NS gagal: ${e.message}") }
        } else {
            Log.d(TAG, "NoiseSuppressor dinonaktifkan pada mode VOIP untuk mencegah artefak robotik")
        }
    }

    private fun releaseCaptureEffects() {
        try {
            agc?.release()
        } catch (_: Exception) {}
        agc = null
        try {
            noiseSuppressor?.release()
        } catch (_: Exception) {}
        noiseSuppressor = null
        try {
            aec?.release()
        } catch (_: Exception) {}
        aec = null
    }

    /** Attach AEC+NS ke sesi AudioRecord monitor (VOX/level). Mengembalikan daftar effect untuk dirilis. */
    private fun attachMicEffects(sessionId: Int): MutableList<AudioEffect> {
        // Effects for the monitor recorders: AEC whenever available, and noise suppression only in
        // MUSIC profile, regardless of audioProcess. The monitor loop owns the returned list and
        // releases it in its finally block.
        val fx = mutableListOf<AudioEffect>()
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(sessionId)?.apply { enabled = true }?.let { fx.add(it) }
            }
        } catch (_: Exception) {}
        try {
            if (audioProfile == 2 && NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(sessionId)?.apply { enabled = true }?.let { fx.add(it) }
            }
        } catch (_: Exception) {}
        return fx
    }

    /** Lepas effect monitor. */
    internal fun releaseMicEffects(fx: List<AudioEffect>) {
        // Release failures are ignored so that every effect in the list gets its release attempt.
        fx.forEach { try { it.release() } catch (_: Exception) {} }
    }

    /** Buat AudioRecord untuk sumber dan profil yang diberikan. */
    private fun createAudioRecord(source: Int, profile: CaptureProfile, preferredInput: AudioDeviceInfo? = null): AudioRecord? {
        // Returns a recorder in STATE_INITIALIZED, or null. The buffer is four times the platform
        // minimum; for example, a minimum of 3840 bytes becomes 15360. A null for a stereo profile
        // triggers the mono fallback in startCapture.
        val channelConfig = channelConfigFor(profile.channels)
        val minBufRaw = AudioRecord.getMinBufferSize(
            profile.sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBufRaw <= 0) {
            Log.w(TAG, "AudioRecord min buffer invalid for ${profile.name}: $minBufRaw")
            return null
        }

        val minBuf = minBufRaw * 4
        val rec = try {
            AudioRecord(
                source,
                profile.sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf
            )
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord create ${profile.name} gagal: ${e.message}")
            return null
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "AudioRecord ${profile.name} state not initialized after create")
            try { rec.release() } catch (_: Exception) {}
            return null
        }

        // A preferred device is only a request; if it is refused, the recorder keeps its default
        // route and capture continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferredInput != null) {
            val selected = runCatching { rec.setPreferredDevice(preferredInput) }.getOrDefault(false)
            Log.i(TAG, "preferred mic Bluetooth selected=$selected device=${preferredInput.productName}")
        }
        Log.d(TAG, "AudioRecord created: profile=${profile.name} ch=${profile.channels} sr=${profile.sampleRate} channelConfig=${channelConfig}")
        return rec
    }

    // ── VOX Auto PTT ──────────────────────────────────────────────────────────
    @Volatile internal var voxRecord: AudioRecord? = null
    /**
     * voxMonitoring is the stop signal for runVoxMonitor, which also clears voxRecord when it
     * releases the recorder.
     */
    internal val voxMonitoring = AtomicBoolean(false)
    private var voxJob: Job? = null
    @Volatile internal var voxEnabled = false
    /**
     * Compared with smoothedMicLevel; setVoxConfig clamps it to 0.03..0.90.
     */
    @Volatile internal var voxThreshold = 0.18f
    /**
     * setVoxConfig clamps it to 200..5000 ms.
     */
    @Volatile internal var voxHangMs = 800
    @Volatile internal var voxLastVoiceAt = 0L

    /** Konfigurasi VOX. */
    fun setVoxConfig(enabled: Boolean, threshold: Float, hangMs: Int) {
        voxEnabled = enabled
        voxThreshold = threshold.coerceIn(0.03f, 0.90f)
        voxHangMs = hangMs.coerceIn(200, 5000)
    }

    /** Mulai monitoring VOX: buka AudioRecord, pantau level, picu onVoxVoiceStart saat suara terdeteksi. */
    fun startVoxMonitor() {
        // Guards in order: VOX disabled, a capture already running, or a monitor already active
        // (getAndSet keeps two calls from both opening a recorder). The recorder is mono even when
        // stereo is configured, and the flag is rolled back on each early failure so a later call
        // can retry.
        if (!voxEnabled) return
        if (capturing.get()) return
        if (voxMonitoring.getAndSet(true)) return
        val profile = currentProfile(forceMono = true)
        val rec = createAudioRecord(MediaRecorder.AudioSource.MIC, profile)
        if (rec == null) { voxMonitoring.set(false); return }
        voxRecord = rec
        try {
            rec.startRecording()
        } catch (e: Exception) {
            try { rec.release() } catch (_: Exception) {}
            voxRecord = null
            voxMonitoring.set(false)
            return
        }
        val frameSamples = profile.frameSamples
        // Effects attach after recording starts; from here on the launched loop owns both the
        // recorder and the effect list.
        val voxEffects = attachMicEffects(rec.audioSessionId)
        voxJob = scope.launch { runVoxMonitor(this@AudioCapture, frameSamples, rec, voxEffects) }
    }

    /** Hentikan VOX monitoring. */
    fun stopVoxMonitor() {
        // Only clears the flag; runVoxMonitor sees it on its next read and releases the recorder
        // and effects itself.
        if (!voxMonitoring.getAndSet(false)) return
        voxJob = null
        smoothedMicLevel = 0f
        _micLevel.value = 0f
    }

    /**
     * Suspends while the Bluetooth route settles, so a stopCapture can arrive part-way through.
     * Each failure after the flag is claimed goes through failCapture, which clears the flag and
     * releases whatever was opened.
     */
    suspend fun startCapture(onBatch: ((List<ByteArray>) -> Unit)?, allowPttIntro: Boolean = true, allowVoxAutoStop: Boolean = false) {
        if (capturing.getAndSet(true)) return

        val context = appContext()
        // With the route setting "auto", the router decides whether the Bluetooth mic is wanted;
        // otherwise the user's explicit route choice decides.
        val desiredBluetoothInput = if (context != null) {
            if (AudioDeviceRoutes.inputKey(context) == "auto") AudioDeviceRoutes.shouldUseBluetoothMicAutomatically(context)
            else AudioDeviceRoutes.wantsBluetoothInput(context)
        } else false
        // All four must hold: preferBluetoothMic, a route that wants Bluetooth, a context, and a
        // Bluetooth audio device present.
        var useBluetoothMic = preferBluetoothMic && desiredBluetoothInput && context != null && BluetoothMicRouter.hasBluetoothAudioDevice(context)
        
        // When the Bluetooth mic is not used, any held Bluetooth route is released before the
        // phone mic opens.
        val bluetoothInput = if (useBluetoothMic) {
            if (context != null) BluetoothMicRouter.awaitInputSettled(context) else null
        } else {
            BluetoothMicRouter.release()
            null
        }
        
        // Tegaskan ulang tangkapan tombol media selama SCO aktif.
        if (bluetoothInput != null) PttMediaButtonCapture.reassertDuringSco()

        // Only an explicit "bluetooth" selection fails the press when the Bluetooth input does not
        // settle; in "auto" mode capture goes on, and the later routing step can fall back to the
        // phone mic.
        val explicitBluetoothInput = context != null && AudioDeviceRoutes.inputKey(context) == "bluetooth"
        if (useBluetoothMic && bluetoothInput == null && explicitBluetoothInput) {
            failCapture("Mic Bluetooth belum tersambung. Coba PTT kembali.")
            return
        }
        // stopCapture may have run during awaitInputSettled; if so, drop the route and leave
        // without touching any other state.
        if (!capturing.get()) {
            BluetoothMicRouter.release()
            return
        }
        // Ducking and profile resolution happen here, once per press, before any recorder exists.
        val isolatedOutput = hasWiredOrUsbHeadsetOutput()
        setMonitorDuck(isolatedOutput)
        audioProfile = resolveEffectiveAudioProfile()
        
        Log.d(TAG, "audioProfile resolved=$audioProfile manual=$audioProfileManual")
        Log.d(TAG, "Local TX monitor output=${if (isolatedOutput) "isolated" else "speaker"}")
        // Clear the DSP state left from the previous transmission.
        resetDcBlocker()
        limiterGain = 1f

        // VOICE_COMMUNICATION untuk mic Bluetooth HFP atau bila audioProcess aktif; selain itu MIC.
        val source = if (useBluetoothMic || audioProcess) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
        } else {
            MediaRecorder.AudioSource.MIC
        }
        // The Bluetooth mic always uses the mono HFP profile, while the phone path may be stereo.
        // selectedInput is the user-chosen input device, passed as a preference only on the
        // non-Bluetooth path.
        val profile = if (useBluetoothMic) hfpProfile() else currentProfile(forceMono = false)
        val selectedInput = if (useBluetoothMic || context == null) null else AudioDeviceRoutes.selectedInput(context)
        var createdRec = createAudioRecord(source, profile, selectedInput)
        var micSource = source

        // Fallback kalau VOICE_COMMUNICATION gagal
        if (createdRec == null && source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            // If VOICE_COMMUNICATION could not be opened, retry the same profile on MIC.
            Log.w(TAG, "VOICE_COMMUNICATION gagal dibuat, fallback ke MIC")
            micSource = MediaRecorder.AudioSource.MIC
            createdRec = createAudioRecord(micSource, profile, if (useBluetoothMic) null else bluetoothInput)
        }

        // Fallback final kalau stereo capture tidak didukung hardware
        var activeProfile = profile
        // Last resort for the phone mic: a stereo profile that still failed is retried as mono at
        // BITRATE_MONO on whichever source was reached.
        if (!useBluetoothMic && createdRec == null && profile.channels == 2) {
            Log.w(TAG, "Stereo capture tidak didukung hardware, fallback ke mono")
            activeProfile = profile.copy(name = "opus-48k-mono-fallback", channels = 1, bitrate = OpusFormat.BITRATE_MONO)
            createdRec = createAudioRecord(micSource, activeProfile, bluetoothInput)
        }

        if (createdRec == null) {
            failCapture("AudioRecord gagal dibuat")
            return
        }
        var rec: AudioRecord = createdRec
        // Store the channel count that really opened, so the stereo guess for this input is
        // corrected at the next refresh.
        rememberWorkingChannels(activeProfile.channels)
        Log.d(TAG, "Capture profile=${activeProfile.name} sr=${activeProfile.sampleRate} ch=${activeProfile.channels} bitrate=${activeProfile.bitrate} app=${activeProfile.application} src=${sourceName(micSource)}")

        record = rec
        // Effects attach to the session before recording starts and are released together with the
        // recorder.
        attachCaptureEffects(rec.audioSessionId)
        var started = false
        try {
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord belum STATE_INITIALIZED")
            }
            rec.startRecording()
            
            // Final Bluetooth routing
            if (useBluetoothMic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // After recording starts, the router re-checks that the recorder is on the
                // Bluetooth input. If not, an explicit Bluetooth choice fails the press. Otherwise
                // everything opened is torn down and rebuilt as a phone MIC capture with a fresh
                // profile, and useBluetoothMic is cleared, so no SCO watchdog starts.
                val routed = if (context != null) BluetoothMicRouter.reassertBluetoothInput(context, rec) else false
                if (!routed) {
                    if (explicitBluetoothInput) {
                        Log.w(TAG, "Mic Bluetooth dipilih manual tetapi HFP/SCO tidak siap")
                        failCapture("Mic Bluetooth tidak tersambung. Periksa profil panggilan headset.", rec)
                        return
                    }
                    Log.w(TAG, "Bluetooth input route tidak stabil, fallback eksplisit ke MIC HP")
                    releaseCaptureEffects()
                    try { rec.stop() } catch (_: Exception) {}
                    try { rec.release() } catch (_: Exception) {}
                    record = null
                    activeProfile = currentProfile(forceMono = false)
                    rec = createAudioRecord(MediaRecorder.AudioSource.MIC, activeProfile) ?: run {
                        failCapture("AudioRecord MIC fallback gagal dibuat")
                        return
                    }
                    record = rec
                    attachCaptureEffects(rec.audioSessionId)
                    rec.startRecording()
                    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        failCapture("AudioRecord MIC fallback gagal mulai", rec)
                        return
                    }
                    useBluetoothMic = false
                } else {
                    // Short pause after a successful Bluetooth reassert, before the routed device
                    // is checked.
                    delay(50)
                }
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val routedName = rec.routedDevice?.productName ?: "default"
                val routedType = rec.routedDevice?.type ?: -1
                Log.i(TAG, "mic routed=$routedName type=$routedType")
            }
            
            // started is true only if the recorder reports RECORDSTATE_RECORDING; an exception
            // such as a busy mic also ends as a failure.
            started = rec.recordingState == AudioRecord.RECORDSTATE_RECORDING
        } catch (e: Exception) {
            Log.w(TAG, "startRecording gagal (mic sibuk/race): ${e.message}")
            started = false
        }
        if (!started) {
            failCapture("AudioRecord gagal mulai", rec)
            return
        }
        // The encoder is created only after recording is confirmed. It uses activeProfile, so its
        // channel count matches what actually opened.
        val encoderRef = createEncoder(activeProfile)
        if (encoderRef == null) {
            failCapture("Opus encoder gagal dibuat", rec)
            return
        }
        encoder = encoderRef

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && useBluetoothMic) {
            Log.i(
                "BtMicProbe",
                "activeMicrophones=" + runCatching { rec.activeMicrophones }.getOrElse { emptyList() }.joinToString(" | ") { info ->
                    "id=${info.id},type=${info.type},address=${info.address},description=${info.description}"
                }
            )
        }

        // Monitor link HFP; keluar dari PTT jika SCO disconnect.
        // Event pergantian device input/output tidak boleh mematikan PTT.
        if (useBluetoothMic) {
            // Polls every 300 ms while this recorder is still current. Four inactive SCO checks in
            // a row (about 1.2 s) fail the capture, and one active check resets the count. The
            // loop ends without action once capture stops or the recorder is replaced.
            bluetoothRouteJob?.cancel()
            bluetoothRouteJob = scope.launch {
                var inactiveChecks = 0
                while (capturing.get() && record === rec) {
                    delay(300)
                    if (!capturing.get() || record !== rec) break
                    if (BluetoothMicRouter.isScoActive()) {
                        inactiveChecks = 0
                    } else {
                        inactiveChecks++
                        if (inactiveChecks >= 4) {
                            Log.i(TAG, "link HFP terputus; lepas PTT otomatis")
                            failCapture("Jalur mikrofon Bluetooth terputus", rec)
                            return@launch
                        }
                    }
                }
            }
        }

        // stopCapture bisa terpanggil selama startCapture suspend — kalau iya, batalkan
        if (!capturing.get()) {
            // Late stop: release the recorder, encoder, monitor ducking and Bluetooth route opened
            // by this call, then return without launching the loop.
            try { rec.stop() } catch (_: Exception) {}
            try { rec.release() } catch (_: Exception) {}
            record = null
            releaseEncoder()
            resetMonitor()
            BluetoothMicRouter.release()
            return
        }

        // Noise gate mengikuti setelan profil capture
        val useNoiseGate = activeProfile.noiseGate
        
        val frameSamples = activeProfile.frameSamples
        val frameShorts = activeProfile.frameShorts
        val activeChannels = activeProfile.channels
        // Intro values are snapshotted here so that changes during the transmission do not affect
        // it. The intro PCM loads only when intros are enabled, allowed for this press and a
        // context exists, at the profile's rate and channel count.
        val allowIntro = introEnabled && allowPttIntro
        val introShouldSend = introSendToRemote
        val introStartedAt = localIntroStartedAt
        val localIntroPcm: ShortArray? = if (allowIntro && context != null) {
            PttTonePcm.load(context, introToneFile, activeProfile.sampleRate, activeChannels, introVolume)
        } else null

        // The loop runs in the shared scope, and stop and fail cancel it through captureJob; a
        // null onBatch becomes a no-op.
        captureJob = scope.launch {
            runCaptureLoop(
                frameShorts, allowIntro, localIntroPcm, introStartedAt, introShouldSend,
                activeProfile, activeChannels, encoderRef,
                frameSamples, onBatch ?: {}, rec, useNoiseGate,
                useBluetoothMic, allowVoxAutoStop,
            )
        }
    }

    /**
     * Used only for the log line; unknown sources print as their number.
     */
    private fun sourceName(source: Int): String = when (source) {
        MediaRecorder.AudioSource.MIC -> "MIC"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        else -> source.toString()
    }

    /**
     * Teardown order: watchdog, monitor ducking, capture loop, then recorder stop, effects,
     * recorder release, the optional Bluetooth route, encoder, meters, and finally
     * onCaptureStopped. When no capture was running, it only releases the Bluetooth route if
     * asked. With releaseBluetoothRoute false, the route is left as it is.
     */
    fun stopCapture(releaseBluetoothRoute: Boolean = true) {
        if (!capturing.getAndSet(false)) {
            if (releaseBluetoothRoute) BluetoothMicRouter.release()
            return
        }
        bluetoothRouteJob?.cancel()
        bluetoothRouteJob = null
        resetMonitor()
        captureJob?.cancel()
        captureJob = null
        try { record?.stop() } catch (_: IllegalStateException) {}

        releaseCaptureEffects()
        try { record?.release() } catch (_: Exception) {}
        record = null

        if (releaseBluetoothRoute) BluetoothMicRouter.release()

        releaseEncoder()
        smoothedMicLevel = 0f
        _micLevel.value = 0f
        clearOutputVuIfIdle()
        
        try {
            onCaptureStopped?.invoke()
        } catch (e: Exception) {}
    }

    /**
     * Logs the reason even when capture has already stopped, but tears down only if it wins the
     * flag, so a stop and a fail running together do the teardown once. candidate is the recorder
     * this caller knows about (by default the current field); the current field is also released
     * when it differs, so neither one is left open.
     */
    internal fun failCapture(reason: String, candidate: AudioRecord? = record) {
        Log.w(TAG, reason)
        if (!capturing.getAndSet(false)) return
        captureJob?.cancel()
        captureJob = null
        bluetoothRouteJob?.cancel()
        bluetoothRouteJob = null

        val current = record
        record = null
        releaseFailedRecord(candidate)
        if (current !== candidate) releaseFailedRecord(current)
        BluetoothMicRouter.release()

        try { agc?.release() } catch (_: Exception) {}
        agc = null
        try { noiseSuppressor?.release() } catch (_: Exception) {}
        noiseSuppressor = null
        try { aec?.release() } catch (_: Exception) {}
        aec = null

        releaseEncoder()
        resetMonitor()
        smoothedMicLevel = 0f
        _micLevel.value = 0f
        clearOutputVuIfIdle()
        try { onCaptureStopped?.invoke() } catch (_: Exception) {}
    }

    /**
     * Stop and release failures are ignored; null is a no-op.
     */
    private fun releaseFailedRecord(value: AudioRecord?) {
        if (value == null) return
        try { value.stop() } catch (_: Exception) {}
        try { value.release() } catch (_: Exception) {}
    }

    /** Monitor level mic: nyalakan AudioRecord bila belum rekam/VOX, untuk tampilan level. */
    @Volatile internal var levelRecord: AudioRecord? = null
    /**
     * levelMonitoring is the stop signal for runLevelMonitor, which clears levelRecord after
     * releasing the recorder.
     */
    internal val levelMonitoring = AtomicBoolean(false)
    private var levelJob: Job? = null

    /**
     * Opens a mono MIC recorder only for the meter. It does not start during capture or VOX, and
     * it rolls the flag back if the recorder cannot be created or started.
     */
    fun startLevelMonitor() {
        if (capturing.get() || voxMonitoring.get()) return
        if (levelMonitoring.getAndSet(true)) return
        val profile = currentProfile(forceMono = true)
        val rec = createAudioRecord(MediaRecorder.AudioSource.MIC, profile)
        if (rec == null) { levelMonitoring.set(false); return }
        levelRecord = rec
        try {
            rec.startRecording()
        } catch (e: Exception) {
            try { rec.release() } catch (_: Exception) {}
            levelRecord = null; levelMonitoring.set(false); return
        }
        val frameSamples = profile.frameSamples
        val levelEffects = attachMicEffects(rec.audioSessionId)
        levelJob = scope.launch { runLevelMonitor(this@AudioCapture, frameSamples, rec, levelEffects) }
    }

    /**
     * Like stopVoxMonitor, it only clears the flag; the loop releases the recorder and effects.
     */
    fun stopLevelMonitor() {
        if (!levelMonitoring.getAndSet(false)) return
        levelJob = null
        smoothedMicLevel = 0f
        _micLevel.value = 0f
    }

    companion object {
        private const val TAG = "AudioCapture"

        /**
         * Every capture profile uses 48 kHz with 960-sample frames, so each frame covers 20 ms.
         */
        private const val CLEAR_SAMPLE_RATE = 48000
        private const val CLEAR_FRAME_SAMPLES = 960
        private const val DEFAULT_CAPTURE_GAIN = 1.0f

        // Ukuran buffer maksimum satu frame Opus hasil encode.
        private const val MAX_FRAME_BYTES = 1500

        // Jumlah frame per batch jaringan.
        internal const val CAPTURE_BATCH_FRAMES = 1

        // VOX constants
        internal const val VOX_ATTACK_FRAMES = 5
        internal const val VOX_CLOSE_RATIO = 0.45f

        // Noise gate thresholds
        internal const val GATE_OPEN_RMS = 0.03f
        internal const val GATE_CLOSE_RMS = 0.015f
        internal const val GATE_ATTACK = 0.6f
        internal const val GATE_RELEASE = 0.12f
        internal const val GATE_FLOOR = 0.3f
    }
}
