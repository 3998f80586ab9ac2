/*
 * Plays received Opus voice and local tones. submitAudio and submitAudioFrame send each speaker's
 * packets through acquireVoiceTrack, either to one persistent main VoiceTrack or to per-speaker
 * overlay tracks in voiceTracks. Each VoiceTrack owns a decoder, an AudioTrack, a reorder map, a
 * ready queue, a writer thread and a timer thread. The writer pre-rolls the queue, fills gaps with
 * FEC or concealment, decodes, applies gain and limiting, writes to the hardware and feeds the
 * shared level StateFlow. startPlayback must run first: no track is created without the playing
 * flag, and its loop polls the call state, which can close the audio gate. onRemoteTalkEnd drains
 * a speaker's track, plays the end tone and releases overlays.
 */
package id.landefen.free.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import id.landefen.free.opus.DeviceAudioTier
import id.landefen.free.opus.NativeOpus
import id.landefen.free.opus.OpusFormat
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Ukuran jendela reorder urutan audio, dalam frame. */
const val AUDIO_SEQUENCE_REORDER_WINDOW_FRAMES: Int = 64

/** Jarak maju dari [from] ke [to] dalam ruang urutan 16-bit. */
fun audioForwardSequenceDistance(from: Int, to: Int): Int =
    (to - from) and 0xFFFF

/**
 * hasWiredOrUsbHeadsetOutput is read by each writer thread's pre-roll, where wired output lowers
 * the minimum target from 15 to 6 frames and raises the minimum wait from 120 to 250 ms.
 */
class AudioPlayback(
    private val appContext: () -> Context?,
    private val scope: CoroutineScope,
    private val hasHeadset: () -> Boolean,
    private val hasWiredOrUsbHeadsetOutput: () -> Boolean,
) {
    /**
     * Created on first use; up to four tones can overlap, all with media usage.
     */
    private val sndPool: SoundPool by lazy {
        SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
    }
    /**
     * Maps a filename to its SoundPool sample id. Only non-zero ids are stored, so a failed load
     * is retried next time. toneReadyIds holds the ids whose load completed with status 0, and a
     * tone plays from the pool only once its id is there.
     */
    private val tonePoolIds = ConcurrentHashMap<String, Int>()
    private val toneReadyIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * At most one pending overlay creation per speaker; concurrent callers await the same
     * deferred. resetPlaybackStreams, the legacy suspension and stopPlayback complete these with
     * null, so no waiter is left hanging.
     */
    private val preWarmDeferred = ConcurrentHashMap<Int, CompletableDeferred<VoiceTrack?>>()

    /**
     * A queued frame. Null data asks for packet-loss concealment, and useFec asks the decoder to
     * rebuild the previous, lost frame from this packet's FEC data.
     */
    private data class QueuedOpus(
        val data: ByteArray?,
        val sequence: Int? = null,
        val useFec: Boolean = false,
    )

    private data class AudioProfile(
        val name: String,
        val sampleRate: Int,
        val frameSamples: Int,
        val bitrate: Int,
    )

    /**
     * acquireVoiceTrack returns null until startPlayback sets this, so audio that arrives earlier
     * is dropped.
     */
    @Volatile private var playing = false
    private var levelDecayJob: Job? = null

    /**
     * Overlay and secondary tracks keyed by speaker id, at most 10. The primary speaker lives in
     * mainTrack instead, which is persistent and is never removed by the timers.
     */
    private val voiceTracks = ConcurrentHashMap<Int, VoiceTrack>()
    @Volatile private var mainTrack: VoiceTrack? = null
    /**
     * Invoked from a writer thread with the AudioTrack whose write failed.
     */
    var onUnderrun: ((AudioTrack) -> Unit)? = null
    /**
     * Invoked at the end of each onRemoteTalkEnd drain job, after the end tone has started.
     */
    var onRemoteAudioFinished: ((Int) -> Unit)? = null
    /**
     * A non-persistent track's timer fires it once after 1.5 s without sound; new audio re-arms
     * it.
     */
    var onDisplayTimeout: ((Int) -> Unit)? = null

    /**
     * Invoked when the focus controller reports a call. stopPlayback clears it, so it must be set
     * again after each stop.
     */
    var onAudioFocusLost: (() -> Unit)? = null

    @Volatile private var focusController: AudioFocusController? = null
    /**
     * True while a call is active; acquireVoiceTrack then refuses tracks, so incoming audio is
     * dropped.
     */
    @Volatile private var audioGateClosed = false

    /**
     * While it returns true, tracks are ducked by localTalkTrackVolume, and decoded audio does not
     * update the level meter.
     */
    var isCapturing: () -> Boolean = { false }
    @Volatile private var lastPlaybackLevelAt: Long = 0L
    @Volatile private var muted = false

    /**
     * While set, no track is created and incoming audio is dropped.
     */
    @Volatile private var legacyCapturePlaybackSuspended = false

    @Volatile private var audioMode: PttAudioMode = PttAudioMode.CLEAR_STEREO
    /**
     * Each new VoiceTrack reads this snapshot; existing tracks keep the profile they were built
     * with.
     */
    @Volatile private var playbackProfile: AudioProfile = profileFor(audioMode)
    @Volatile private var neverDropFrames: Boolean = false

    /**
     * Base pre-roll target in frames (clamped to 4..200); the ready queue also drops its oldest
     * frame beyond this value plus 64.
     */
    @Volatile private var playbackQueueFrames: Int = 15
    /**
     * The setters clamp tone volumes to 0..1 and ignore blank file names, keeping the previous
     * tone.
     */
    @Volatile private var meEndToneVolume: Float = 1.0f
    @Volatile private var remoteEndToneVolume: Float = 1.0f
    @Volatile private var startToneVolume: Float = 1.0f
    @Volatile private var meEndToneFile: String = "ptt_tone_16.wav"
    @Volatile private var remoteEndToneFile: String = "ptt_tone_15.wav"

    private val talkEndToneJobs = ConcurrentHashMap<Int, Job>()

    /**
     * Per-speaker drain jobs from onRemoteTalkEnd; a new start or end for the same speaker cancels
     * the old job.
     */
    private val talkEndDrainJobs = ConcurrentHashMap<Int, Job>()

    /**
     * 1.0 with an isolated headset output and 0.1 on the speaker; it applies only while capturing.
     */
    @Volatile private var localTalkTrackVolume = 1.0f

    /**
     * Shared meter state: written RX frames, pushSelfLevel and the decay loop all set it, and
     * level publishes it.
     */
    @Volatile private var smoothedLevel = 0f
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    /**
     * isOutputActive reports true until this uptime; tones and written frames push it forward.
     */
    @Volatile private var outputActiveUntil: Long = 0L
    /**
     * Sets the deadline relative to now rather than adding to it; each written frame sets it 400
     * ms ahead.
     */
    private fun markOutputActive(extraMs: Long = 400L) {
        outputActiveUntil = SystemClock.uptimeMillis() + extraMs
    }
    /**
     * Guards replacement of mainTrack and voiceTracks entries, so acquireVoiceTrack, the legacy
     * suspension and drain timeouts do not race on the same slot.
     */
    private val trackLock = Any()

    // Every mode currently plays back through the same 48 kHz stereo Opus profile.
    private fun profileFor(mode: PttAudioMode): AudioProfile =
        AudioProfile("opus-48k-stereo-out", OpusFormat.SAMPLE_RATE, OpusFormat.FRAME_SAMPLES, OpusFormat.BITRATE_STEREO)

    /**
     * Example: on speaker output while capturing, a main track plays at 1.0 × 0.1 = 0.1.
     */
    fun setMonitorDuck(hasIsolatedOutput: Boolean) {
        localTalkTrackVolume = if (hasIsolatedOutput) 1.0f else 0.1f
        applyTrackVolume()
    }

    /**
     * Restores full monitor volume and turns overlay tracks back into normal tracks at full
     * volume.
     */
    fun resetMonitor() {
        localTalkTrackVolume = 1.0f

        voiceTracks.values.forEach {
            if (it.overlay) {
                it.overlay = false
                it.applyVolume()
            }
        }
        applyTrackVolume()
    }

    /**
     * Zeroes the meter only when no overlay exists and the main track is absent or drained.
     */
    fun clearOutputVuIfIdle() {
        val main = mainTrack
        if (voiceTracks.isEmpty() && (main == null || main.isDrained())) {
            smoothedLevel = 0f
            _level.value = 0f
        }
    }

    fun setRemoteLoudnessMb(mb: Int) {}

    /**
     * Only tracks created after the change pick up the new profile.
     */
    fun setAudioMode(mode: PttAudioMode) {
        if (audioMode == mode) return
        audioMode = mode
        playbackProfile = profileFor(mode)
        applyTrackVolume()
    }

    fun setPlaybackQueueFrames(frames: Int) {
        playbackQueueFrames = frames.coerceIn(4, 200)
    }

    fun setNeverDropFrames(value: Boolean) {
        neverDropFrames = value
    }

    /**
     * The volume becomes 0, but tracks keep decoding and writing, so timing and drain logic behave
     * the same.
     */
    fun setMuted(muted: Boolean) {
        this.muted = muted
        applyTrackVolume()
    }

    fun setMeEndToneVolume(volume: Float) { this.meEndToneVolume = volume.coerceIn(0f, 1f) }
    fun setRemoteEndToneVolume(volume: Float) { this.remoteEndToneVolume = volume.coerceIn(0f, 1f) }
    fun setMeEndToneFile(file: String) {
        if (file.isNotBlank()) {
            this.meEndToneFile = file
        }
    }

    fun setRemoteEndToneFile(file: String) {
        if (file.isNotBlank()) {
            this.remoteEndToneFile = file
        }
    }
    fun setStartToneVolume(volume: Float) { this.startToneVolume = volume.coerceIn(0f, 1f) }

    fun setAudioGateClosed(closed: Boolean) {
        audioGateClosed = closed
    }

    /**
     * Created lazily on first need, and only with a context; its callbacks toggle audioGateClosed
     * and forward focus loss.
     */
    private fun ensureFocusController(): AudioFocusController? {
        focusController?.let { return it }
        val ctx = appContext() ?: return null
        return AudioFocusController(ctx).also { fc ->
            fc.onFocusLost = {
                audioGateClosed = true
                onAudioFocusLost?.invoke()
            }
            fc.onFocusGained = {
                audioGateClosed = false
                Log.d("AudioPlayback", "audioGateClosed dibuka kembali setelah telepon selesai")
            }
            focusController = fc
        }
    }

    private fun updateAudioFocus() {
        val fc = ensureFocusController() ?: return
        fc.pollCallState()
    }

    /**
     * Drops all tracks and pending work but leaves playing on, so the next packet builds fresh
     * tracks; overlay creators that are waiting receive null.
     */
    fun resetPlaybackStreams() {
        talkEndToneJobs.values.forEach { it.cancel() }
        talkEndToneJobs.clear()
        talkEndDrainJobs.values.forEach { it.cancel() }
        talkEndDrainJobs.clear()
        preWarmDeferred.values.forEach { it.complete(null) }
        preWarmDeferred.clear()
        voiceTracks.values.forEach { it.stopAndRelease() }
        voiceTracks.clear()
        mainTrack?.stopAndRelease()
        mainTrack = null
        smoothedLevel = 0f
        _level.value = 0f
    }

    /**
     * Marks every track unhealthy and interrupts its writer so the loop exits; acquireVoiceTrack
     * then rebuilds each track on its next packet.
     */
    fun invalidateOutputTracksAfterLocalRouteChange() {
        android.util.Log.i(
            "AudioPlayback",
            "local audio route settled; invalidate RX tracks main=${mainTrack != null} overlays=${voiceTracks.size}",
        )
        mainTrack?.invalidateAfterRouteChange()
        voiceTracks.values.forEach { it.invalidateAfterRouteChange() }
    }

    /**
     * Idempotent. Tracks are detached under trackLock and released outside it, because
     * stopAndRelease can wait up to 300 ms twice on thread joins.
     */
    fun suspendOutputForLegacyLocalCapture() {
        if (legacyCapturePlaybackSuspended) return
        legacyCapturePlaybackSuspended = true
        talkEndToneJobs.values.forEach { it.cancel() }
        talkEndToneJobs.clear()
        talkEndDrainJobs.values.forEach { it.cancel() }
        talkEndDrainJobs.clear()
        preWarmDeferred.values.forEach { it.complete(null) }
        preWarmDeferred.clear()
        val tracks = synchronized(trackLock) {
            val all = (voiceTracks.values.toList() + listOfNotNull(mainTrack)).distinct()
            voiceTracks.clear()
            mainTrack = null
            all
        }
        tracks.forEach { it.stopAndRelease() }
        smoothedLevel = 0f
        _level.value = 0f
        android.util.Log.i(
            "AudioPlayback",
            "suspended RX tracks before legacy local mic capture count=${tracks.size}",
        )
    }

    /**
     * Only allows creation again; tracks are rebuilt on demand by the next packet.
     */
    fun resumeOutputAfterLegacyLocalCapture() {
        if (!legacyCapturePlaybackSuspended) return
        legacyCapturePlaybackSuspended = false
        android.util.Log.i(
            "AudioPlayback",
            "resumed RX track creation after legacy local mic capture",
        )
    }

    /**
     * Returns the cached id; otherwise 0 without a context, 0 when the asset cannot be opened, or
     * the new id. The load-complete listener is installed again on each load.
     */
    private fun poolIdFor(filename: String): Int {
        tonePoolIds[filename]?.let { return it }
        val ctx = appContext() ?: return 0
        val pool = sndPool
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                toneReadyIds.add(sampleId)
            } else {
                android.util.Log.w("AudioPlayback", "SoundPool gagal memuat sample=$sampleId status=$status")
            }
        }
        var soundId = 0
        try {
            ctx.assets.openFd(filename).use { afd ->
                soundId = pool.load(afd, 1)
            }
        } catch (e: Exception) {
            android.util.Log.w("AudioPlayback", "SoundPool load gagal untuk $filename: ${e.message}")
        }
        if (soundId != 0) tonePoolIds[filename] = soundId
        return soundId
    }

    /**
     * Plays at once if the sample is loaded. Otherwise a coroutine polls every 10 ms for up to 1 s
     * and plays from the pool once the sample is ready; if it never becomes ready, the asset plays
     * through MediaPlayer with a 1.5 s timeout, ignoring mute.
     */
    private fun playWavQuick(filename: String, volume: Float) {
        val pool = sndPool
        val sid = poolIdFor(filename)
        if (sid == 0) return
        val vol = volume.coerceIn(0f, 1f)
        if (sid in toneReadyIds) {
            val streamId = pool.play(sid, vol, vol, 1, 0, 1f)
            if (streamId == 0) {
                android.util.Log.w("AudioPlayback", "SoundPool play ditolak untuk $filename")
            }
            return
        }
        // Sample is still loading: wait briefly, otherwise fall back to MediaPlayer.
        scope.launch {
            val deadline = SystemClock.uptimeMillis() + 1000L
            while (sid !in toneReadyIds && SystemClock.uptimeMillis() < deadline) {
                delay(10L)
            }
            if (sid in toneReadyIds) {
                val streamId = pool.play(sid, vol, vol, 1, 0, 1f)
                if (streamId == 0) {
                    android.util.Log.w("AudioPlayback", "SoundPool play tertunda ditolak untuk $filename")
                }
            } else {
                playAssetToneAwait(filename, 1500L, vol, respectMute = false)
            }
        }
    }

    /**
     * Warms the pool with the 17 PTT tones and three fixed notification tones, so later plays
     * rarely have to wait for loading.
     */
    fun loadTones(context: Context) {
        val preloadNames = buildList {
            for (index in 1..17) {
                add("ptt_tone_$index.wav")
            }
            add("connected.wav")
            add("private_invite.wav")
            add("rakom_inbox.wav")
        }
        preloadNames.forEach { poolIdFor(it) }
    }

    fun pushSelfLevel(buf: ShortArray, count: Int) {
        updateLevel(buf, count, 1f)
    }

    /**
     * Sets the meter directly to the instant level, without smoothing; a count ≤ 0 leaves it
     * unchanged.
     */
    private fun updateLevel(buf: ShortArray, count: Int, gain: Float) {
        if (count <= 0) return
        var sum = 0.0
        for (i in 0 until count) {
            val s = buf[i] * gain
            sum += s.toDouble() * s
        }
        val instant = meterLevelFromMeanSquare(sum / count)

        smoothedLevel = instant
        _level.value = smoothedLevel
    }

    // Maps mean-square PCM energy onto a 0..1 meter covering -60 dBFS..0 dBFS.
    private fun meterLevelFromMeanSquare(meanSquare: Double): Float {
        // Maps the RMS in dBFS onto 0..1 across a 60 dB range. Example: an RMS of 3277 is 0.1 of
        // full scale, or −20 dBFS, which shows as 40/60 ≈ 0.67. A full-scale RMS shows 1, and a
        // mean square ≤ 1 shows 0 without taking a log.
        return if (meanSquare <= 1.0) {
            0f
        } else {
            val rms = sqrt(meanSquare) / 32768.0
            val db = 20.0 * log10(rms.coerceAtLeast(1e-6))
            val displayDb = db + 60.0
            (displayDb / 60.0).coerceIn(0.0, 1.0).toFloat()
        }
    }

    /**
     * Marks output busy for 2 s, so isOutputActive reports true while the tone plays.
     */
    fun playConnectedTone() {
        markOutputActive(2000L)
        playWavQuick("connected.wav", 1f)
    }

    /**
     * Returns the tone length in ms when it played over the Bluetooth communication path, so the
     * caller can wait for it. Otherwise it starts a MediaPlayer play asynchronously and returns 0,
     * which it also returns at volume 0.
     */
    fun playPttEndTone(throughBluetooth: Boolean = false): Long {
        val file = meEndToneFile
        val vol = meEndToneVolume.coerceIn(0f, 1f)
        if (vol <= 0f) return 0L
        val ctx = appContext()
        if (throughBluetooth && ctx != null) {
            val ms = BluetoothMicRouter.playCommunicationTone(ctx, file, vol)
            if (ms > 0L) {
                markOutputActive(200L + ms)
                return ms
            }
        }
        scope.launch {
            playAssetToneAwait(file, 1500L, vol, respectMute = false)
        }
        return 0L
    }

    /**
     * Suspends until the tone finishes, fails or times out, and returns true only on completion;
     * the tone plays with voice-communication usage.
     */
    suspend fun playHeadsetStartTone(volume: Float): Boolean =
        playAssetToneAwait(
            "start_ptt_bt.mp3",
            2800L,
            volume,
            respectMute = false,
            usage = AudioAttributes.USAGE_VOICE_COMMUNICATION,
        )

    suspend fun playHeadsetEndTone(volume: Float): Boolean =
        playAssetToneAwait(
            "end_ptt_bt.mp3",
            2000L,
            volume,
            respectMute = false,
            usage = AudioAttributes.USAGE_VOICE_COMMUNICATION,
        )

    /**
     * Scales ratio by the current music-stream volume. Example: volume 10 of 15 with ratio 0.75
     * gives 0.5. A zero volume gives 0, and the callers then skip the tone.
     */
    private fun relativeSystemVolume(ratio: Float): Float {
        val ctx = appContext() ?: return ratio
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return ratio
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return 0f
        return (cur.toFloat() / max * ratio).coerceIn(0f, 1f)
    }

    fun playPokeTone() {
        val vol = relativeSystemVolume(0.75f)
        if (vol <= 0f) return
        scope.launch {
            playAssetToneAwait("poke.mp3", 1500L, vol, respectMute = false)
        }
    }

    fun playReactionTone(kind: String) {
    }

    fun playTonePreview(file: String, volume: Float = 1.0f) {
        val vol = volume.coerceIn(0f, 1f)
        if (vol <= 0f) return
        scope.launch {
            playAssetToneAwait(file, 1500L, vol, respectMute = false)
        }
    }

    /**
     * When the Bluetooth router holds the route and can play the tone there, output is marked busy
     * for the tone's length plus 200 ms. Otherwise the tone goes through SoundPool with 1.2 s of
     * busy time.
     */
    fun playPttIntroLocal(file: String, volume: Float = 1.0f) {
        val vol = volume.coerceIn(0f, 1f)
        if (vol <= 0f) return
        val ctx = appContext()

        if (BluetoothMicRouter.ownedByRakom && ctx != null) {
            val ms = BluetoothMicRouter.playCommunicationTone(ctx, file, vol)
            if (ms > 0L) {
                markOutputActive(200L + ms)
                return
            }
        }
        markOutputActive(1200L)
        playWavQuick(file, vol)
    }

    fun playPrivateInviteTone() {
        playWavQuick("private_invite.wav", 1f)
    }

    fun playInboxTone() {
        val vol = relativeSystemVolume(0.7f)
        if (vol <= 0f) return
        playWavQuick("rakom_inbox.wav", vol)
    }

    /**
     * Fire-and-forget. It skips speaker ids ≤ 0 and healthy existing tracks; otherwise it creates
     * the overlay on the IO dispatcher through the same single-creator path that overlay frames
     * use.
     */
    fun preWarmOverlayTrack(speakerId: Int) {
        if (legacyCapturePlaybackSuspended) return
        if (speakerId <= 0) return
        val current = voiceTracks[speakerId]
        if (
            current != null &&
            current.ok &&
            current.outputHealthy &&
            !current.released
        ) {
            return
        }
        scope.launch(Dispatchers.IO) {
            awaitOrCreateOverlayTrack(speakerId)
        }
    }

    /**
     * Reuses a healthy track that is not stalled. Otherwise exactly one caller per speaker creates
     * the track through preWarmDeferred, while the others await its result. If the legacy
     * suspension began during creation, or a reset already completed the deferred with null, the
     * new track is released and null is returned. finally removes only this caller's own entry.
     */
    private suspend fun awaitOrCreateOverlayTrack(speakerId: Int): VoiceTrack? {
        if (legacyCapturePlaybackSuspended) return null
        val healthy = voiceTracks[speakerId]?.takeIf {
            it.ok &&
                it.outputHealthy &&
                !it.released &&
                !it.playbackStalled(System.currentTimeMillis())
        }
        if (healthy != null) return healthy

        // Only one caller creates the overlay track; others await its result.
        val deferred = CompletableDeferred<VoiceTrack?>()
        val existing = preWarmDeferred.putIfAbsent(speakerId, deferred)
        if (existing != null) return existing.await()

        return try {
            val vt = acquireVoiceTrack(speakerId, overlay = true)
            if (legacyCapturePlaybackSuspended) {
                if (vt != null && voiceTracks.remove(speakerId, vt)) vt.stopAndRelease()
                deferred.complete(null)
                null
            } else if (!deferred.complete(vt)) {
                if (vt != null && voiceTracks.remove(speakerId, vt)) vt.stopAndRelease()
                deferred.await()
            } else {
                vt
            }
        } catch (error: Throwable) {
            deferred.complete(null)
            throw error
        } finally {
            preWarmDeferred.remove(speakerId, deferred)
        }
    }

    /**
     * Plays an asset once through a fresh MediaPlayer and suspends until completion, error or
     * timeout. Mute (when respectMute is set) or zero volume counts as done and returns true. No
     * context, a setup error, a playback error or the timeout returns false. Output is marked busy
     * only on completion, for the timeout clamped to 4 s plus 400 ms; for example, 1500 ms gives
     * 1900 ms.
     */
    private suspend fun playAssetToneAwait(
        filename: String,
        timeoutMs: Long,
        volume: Float = 1.0f,
        respectMute: Boolean = false,
        usage: Int = AudioAttributes.USAGE_MEDIA,
    ): Boolean {
        if (respectMute && muted) return true
        val vol = volume.coerceIn(0f, 1f)
        if (vol <= 0f) return true
        val ctx = appContext() ?: return false
        val done = CompletableDeferred<Boolean>()
        var mp: MediaPlayer? = null
        try {
            mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            ctx.assets.openFd(filename).use { fd ->
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            mp.setVolume(vol, vol)
            mp.setOnCompletionListener { p ->
                done.complete(true)
                try { p.release() } catch (_: Exception) {}
            }
            mp.setOnErrorListener { p, _, _ ->
                done.complete(false)
                try { p.release() } catch (_: Exception) {}
                true
            }
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            android.util.Log.w("AudioPlayback", "MediaPlayer gagal untuk $filename: ${e.message}")
            try { mp?.release() } catch (_: Exception) {}
            done.complete(false)
        }
        val finished = withTimeoutOrNull(timeoutMs) { done.await() } ?: run {
            try { mp?.release() } catch (_: Exception) {}
            false
        }
        if (finished) markOutputActive(timeoutMs.coerceIn(0L, 4000L) + 400L)
        return finished
    }

    /**
     * Accepts dash-separated Base64 Opus frames. Empty or malformed parts are skipped, and when
     * nothing is left the track is not even acquired. The remaining frames enter the ready queue
     * unsequenced, in their given order.
     */
    fun submitAudio(speakerId: Int, packet: String, overlay: Boolean) {
        if (legacyCapturePlaybackSuspended) return
        if (packet.isEmpty()) return
        val list = packet.split('-')
        val frames = ArrayList<ByteArray>(list.size)
        for (part in list) {
            if (part.isEmpty()) continue
            val bytes = try {
                Base64.decode(part, Base64.NO_WRAP)
            } catch (_: IllegalArgumentException) {
                continue
            }
            if (bytes.isNotEmpty()) frames.add(bytes)
        }
        if (frames.isEmpty()) return

        val track = acquireVoiceTrack(speakerId, overlay) ?: return

        track.submit(frames)
    }

    /**
     * Main-speaker frames go straight to the track on the caller's thread. Overlay frames are
     * copied and handed to the IO dispatcher, because creating an overlay may suspend while
     * another caller builds it, and the copy keeps the bytes intact even if the caller reuses its
     * array.
     */
    fun submitAudioFrame(speakerId: Int, opus: ByteArray, seq: Int, overlay: Boolean) {
        if (legacyCapturePlaybackSuspended) return
        if (opus.isEmpty()) return
        if (!overlay) {
            acquireVoiceTrack(speakerId, overlay = false)?.submitFrame(opus, seq)
            return
        }
        val payload = opus.copyOf()
        scope.launch(Dispatchers.IO) {
            awaitOrCreateOverlayTrack(speakerId)?.submitFrame(payload, seq)
        }
    }

    /**
     * The buffer is the tier multiplier times the platform minimum for 16-bit stereo. On API 23+,
     * the user's selected output device is requested as preferred. Any exception returns null,
     * which leaves the VoiceTrack not ok.
     */
    private fun createAudioTrack(profile: AudioProfile, usage: Int = AudioAttributes.USAGE_MEDIA): AudioTrack? {
        val minBuf = AudioTrack.getMinBufferSize(
            profile.sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) {
            Log.w("AudioPlayback", "AudioTrack min buffer invalid for ${profile.name}: $minBuf")
            return null
        }
        val bufSize = OpusFormat.bufferMultiplierFor(OpusFormat.activeTier) * minBuf
        return try {
            val track = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buildAudioTrackModern(profile, bufSize, usage)
            } else {
                buildAudioTrackLegacy(profile, bufSize, usage)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val context = appContext()
                if (context != null) {
                    val info: AudioDeviceInfo? = AudioDeviceRoutes.selectedOutput(context)
                    if (info != null) {
                        Log.i(
                            "AudioPlayback",
                            "preferred output selected=${track.setPreferredDevice(info)} device=${info.productName}",
                        )
                    }
                }
            }
            track
        } catch (e: Exception) {
            Log.w("AudioPlayback", "AudioTrack create ${profile.name} gagal: ${e.message}")
            null
        }
    }

    private fun buildAudioTrackModern(profile: AudioProfile, minBuf: Int, usage: Int): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(profile.sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(minBuf)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /**
     * API 21 with media usage uses the stream-type constructor; every other case uses the
     * attribute-based one.
     */
    private fun buildAudioTrackLegacy(profile: AudioProfile, minBuf: Int, usage: Int): AudioTrack {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && usage == AudioAttributes.USAGE_MEDIA) {
            @Suppress("DEPRECATION")
            return AudioTrack(
                AudioManager.STREAM_MUSIC,
                profile.sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf,
                AudioTrack.MODE_STREAM,
            )
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val fmt = AudioFormat.Builder()
            .setSampleRate(profile.sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        return AudioTrack(attrs, fmt, minBuf, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
    }

    /**
     * Checks playing, the gate and the suspension, then polls the call state, which may close the
     * gate. It rechecks all three under trackLock before touching any track.
     */
    private fun acquireVoiceTrack(speakerId: Int, overlay: Boolean): VoiceTrack? {
        if (!playing || audioGateClosed || legacyCapturePlaybackSuspended) return null
        ensureFocusController()?.pollCallState()
        synchronized(trackLock) {
            if (audioGateClosed || !playing) return null
            if (legacyCapturePlaybackSuspended) return null
            if (!overlay) {
                var track = mainTrack

                // A stall is only logged here. The health check below excludes stalled tracks, so
                // a stalled main track falls through to a rebuild.
                if (track?.playbackStalled(System.currentTimeMillis()) == true) {
                    android.util.Log.w(
                        "AudioPlayback",
                        "AudioTrack stalled speaker=$speakerId; rebuild during same talk",
                    )
                }
                if (track != null && track.ok && track.outputHealthy && !track.playbackStalled(System.currentTimeMillis())) {
                    // A tier change since the track was created rebuilds the main track so the new
                    // buffer size applies.
                    if (track.createdAtTier != OpusFormat.activeTier) {
                        val oldTier = track.createdAtTier
                        val newTier = OpusFormat.activeTier
                        android.util.Log.i(
                            "AudioPlayback",
                            "tier mismatch (was=$oldTier now=$newTier) — recreate mainTrack dengan buffer baru",
                        )
                        track.stopAndRelease()
                        mainTrack = null
                        track = VoiceTrack(speakerId, false, persistent = true)
                        if (!track.ok) {
                            track.stopAndRelease()
                            return null
                        }
                        mainTrack = track
                        return track
                    }
                    // Another speaker wants the primary slot. If the current speaker has ended its
                    // talk or been quiet for 600 ms, the same track is handed over: the newcomer's
                    // old overlay is released and per-talk state is reset. Otherwise the newcomer
                    // plays as an overlay, reusing a healthy one or creating one while fewer than
                    // 10 exist.
                    if (track.speakerId != speakerId) {
                        val now = System.currentTimeMillis()
                        if (track.canBeReplacedAsPrimary(now)) {
                            voiceTracks.remove(speakerId)?.stopAndRelease()
                            track.speakerId = speakerId
                            track.prepareForNextTalk()
                            return track
                        }
                        // The current primary is still talking: play the newcomer as an overlay.
                        android.util.Log.w(
                            "AudioPlayback",
                            "primary collision: keep=${track.speakerId}, quarantine=$speakerId as overlay",
                        )
                        val overlayTrack = voiceTracks[speakerId]?.takeIf {
                            it.ok && it.outputHealthy && !it.playbackStalled(System.currentTimeMillis())
                        }
                        if (overlayTrack != null) {
                            if (!overlayTrack.overlay) {
                                overlayTrack.overlay = true
                                overlayTrack.applyVolume()
                            }
                            return overlayTrack
                        }
                        voiceTracks.remove(speakerId)?.stopAndRelease()

                        if (voiceTracks.size >= 10) return null
                        val newTrack = VoiceTrack(speakerId, overlay = true)
                        if (!newTrack.ok) {
                            newTrack.stopAndRelease()
                            return null
                        }
                        voiceTracks.put(speakerId, newTrack)?.stopAndRelease()
                        return newTrack
                    }
                    return track
                }
                // No usable main track: release the old one and build a fresh persistent one; a
                // failed build leaves mainTrack null.
                android.util.Log.i(
                    "AudioPlayback",
                    "rebuild RX main speaker=$speakerId oldHealthy=${track?.outputHealthy}",
                )
                track?.stopAndRelease()
                mainTrack = null
                track = VoiceTrack(speakerId, false, persistent = true)
                if (!track.ok) {
                    track.stopAndRelease()
                    return null
                }
                mainTrack = track
                return track
            } else {
                // Overlay path: reuse a healthy track for this speaker and update its overlay flag
                // and volume; otherwise replace it, refusing once 10 tracks exist.
                val existing = voiceTracks[speakerId]
                if (existing != null && existing.ok && existing.outputHealthy && !existing.playbackStalled(System.currentTimeMillis())) {
                    if (existing.overlay != overlay) {
                        existing.overlay = overlay
                        existing.applyVolume()
                    }
                    return existing
                }
                voiceTracks.remove(speakerId)?.stopAndRelease()

                if (voiceTracks.size >= 10) return null
                val track = VoiceTrack(speakerId, overlay = overlay)
                if (!track.ok) {
                    track.stopAndRelease()
                    return null
                }
                voiceTracks.put(speakerId, track)?.stopAndRelease()
                return track
            }
        }
    }

    /**
     * Muted gives 0, and overlays start at 0.85; while capturing, the monitor duck is multiplied
     * in. Example: an overlay on speaker output while capturing plays at 0.85 × 0.1 = 0.085.
     */
    private fun computeTrackVolume(overlay: Boolean): Float {
        if (muted) return 0f
        var v = if (overlay) 0.85f else 1.0f
        if (isCapturing()) {
            v *= localTalkTrackVolume
        }

        return v.coerceIn(0f, 1f)
    }

    private fun applyTrackVolume() {
        for (t in voiceTracks.values) t.applyVolume()
        mainTrack?.applyVolume()
    }

    /**
     * One playback stream: a decoder, an AudioTrack, two queues and two daemon threads, all set up
     * at construction. ok is false if the decoder or the AudioTrack could not be created or
     * started, and each creation site then releases the track.
     */
    private inner class VoiceTrack(
        @Volatile var speakerId: Int,
        @Volatile var overlay: Boolean,
        val persistent: Boolean = false,
    ) {
        private val profile = playbackProfile
        val frameSamples = profile.frameSamples
        val createdAtTier: DeviceAudioTier = OpusFormat.activeTier
        private val decoder = createDecoder()
        private val audioUsage = AudioAttributes.USAGE_MEDIA
        private val audioTrack: AudioTrack? = createAudioTrack(profile, usage = audioUsage)

        /**
         * Set to false on a start failure, a write failure, a route change or a track that cannot
         * resume; the writer loop then stops, and acquireVoiceTrack rebuilds the track.
         */
        @Volatile var outputHealthy = true
            private set

        /**
         * Runs the display and removal checks; stopAndRelease shuts it down.
         */
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "VoiceTrackTimer").apply { isDaemon = true }
        }

        /**
         * Frames in play order, ready for the writer; unsequenced frames and in-order sequenced
         * frames both end up here.
         */
        private val jitterBuffer = LinkedBlockingDeque<QueuedOpus>()

        // Sequenced frames waiting until the expected sequence number arrives.
        private val pendingSequenced = HashMap<Int, ByteArray>()

        /**
         * Next sequence number to release from pendingSequenced, in 16-bit space. It is null until
         * the first sequenced frame or after a reset, and the next arrival then defines it.
         */
        private var expectedSequence: Int? = null

        /**
         * Drives the 350 ms burst boundary, the 3.5 s queue reset, stall detection and the
         * end-of-talk quiet checks.
         */
        @Volatile private var lastSubmitAt = 0L

        /**
         * Time at which the current burst of arrivals began.
         */
        @Volatile private var incomingBurstAt = 0L

        /**
         * Time of the last successful hardware write; a value of 0, or one more than 350 ms old,
         * forces a full pre-roll.
         */
        @Volatile private var lastHardwareWriteAt = 0L
        @Volatile private var lastSoundWrite = System.currentTimeMillis()
        /**
         * Per-channel PCM frames written, compared with the playback head to tell when everything
         * has been heard.
         */
        @Volatile private var writtenPcmFrames = 0L

        @Volatile private var talkEnded = false
        @Volatile var released = false
            private set
        private val writerThread: Thread =
            Thread({ writerThreadLoop() }, "VoiceTrackWriter").apply { isDaemon = true }

        /**
         * Interleaved stereo decode target, so it holds frameSamples × 2 shorts.
         */
        private val decodeBuffer = ShortArray(frameSamples * 2)

        private var rxLimiterGain = 1.0f
        /**
         * Threshold and per-frame release step of the receive limiter; rxLimiterGain carries
         * across frames and is reset for each new talk.
         */
        private val RX_LIMITER_THRESHOLD = 26213.6f
        private val RX_LIMITER_RELEASE = 0.003f

        val ok: Boolean

        private var levelEnergySum = 0.0
        private var levelSampleCount = 0
        private var levelCount = 0
        private var diagnosticPeakRms = 0
        private var diagnosticFrames = 0
        private var diagnosticMaxOpusBytes = 0
        private var lastPcmDiagnosticAt = 0L
        private var loggedFirstPcm = false
        @Volatile private var displayTimeoutTriggered = false

        /**
         * Pre-roll target derived from arrival jitter. It starts at 15 frames, and
         * updateAdaptiveTarget keeps it between the tier floor and 30.
         */
        @Volatile private var adaptiveTarget = 15
        private val arrivalJitterHistory = ArrayDeque<Long>(50)
        @Volatile private var lastArrivalAt = 0L
        @Volatile private var lastTargetDecayAt = 0L
        @Volatile private var lastAdaptiveLogAt = 0L

        /**
         * True while stereo content appeared within the last 100 decoded frames.
         */
        @Volatile var receivingStereo = false
            private set
        @Volatile private var stereoHoldCount = 0

        /**
         * Starts playback, applies the volume and decides ok; the writer thread starts only when
         * ok. The timers are scheduled whenever both the decoder and the AudioTrack exist: the
         * display check every 500 ms and the removal check every second.
         */
        init {
            if (audioTrack != null && decoder != null) {
                try {
                    audioTrack.play()
                } catch (e: Exception) {
                    android.util.Log.w("AudioPlayback", "AudioTrack start failed speaker=$speakerId", e)
                    outputHealthy = false
                }
                try {
                    audioTrack.playbackRate = profile.sampleRate
                } catch (_: Exception) {
                }
                applyVolume()
                ok = outputHealthy &&
                    audioTrack.state == AudioTrack.STATE_INITIALIZED &&
                    audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
                if (!ok) {
                    outputHealthy = false
                } else {
                    writerThread.start()
                }

                timer.scheduleAtFixedRate({ timerCheckDisplay() }, 500, 500, TimeUnit.MILLISECONDS)
                timer.scheduleAtFixedRate({ timerCheckRemove() }, 1000, 1000, TimeUnit.MILLISECONDS)
            } else {
                ok = false
            }
        }

        /**
         * The writer loop exits on the flag or on the interrupt; the track stays in its slot until
         * acquireVoiceTrack replaces it.
         */
        fun invalidateAfterRouteChange() {
            outputHealthy = false
            writerThread.interrupt()
        }

        /**
         * Loops until the track is released or unhealthy. An empty 20 ms poll first tries to fill
         * a sequence gap; after two empty polls in a row (about 40 ms without data), the next
         * frame waits for pre-roll. An interrupt ends the loop, and other errors are swallowed per
         * frame.
         */
        private fun writerThreadLoop() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            } catch (_: Exception) {}

            var needsPreRoll = true
            var consecutiveEmptyPolls = 0
            while (!released && outputHealthy) {
                try {
                    val frame = jitterBuffer.poll(20L, TimeUnit.MILLISECONDS)
                    if (released) break
                    if (frame == null) {
                        val synthesized = takeMissingSequencedFrame()
                        if (synthesized != null) {
                            consecutiveEmptyPolls = 0
                            if (synthesized.data != null) {
                                writeFrame(synthesized)
                            } else {
                                writePlcFrame()
                            }
                            continue
                        }
                        consecutiveEmptyPolls += 1
                        if (consecutiveEmptyPolls >= 2) {
                            needsPreRoll = true
                        }
                        continue
                    }
                    consecutiveEmptyPolls = 0
                    val now = System.currentTimeMillis()
                    val hardwareStalled = lastHardwareWriteAt == 0L ||
                        now - lastHardwareWriteAt > 350L
                    if (needsPreRoll || hardwareStalled) {
                        // Let the jitter buffer fill up before writing; a short resume if output kept running.
                        val isWired = hasWiredOrUsbHeadsetOutput()
                        // The full pre-roll target is the largest of playbackQueueFrames,
                        // adaptiveTarget and 6 (wired) or 15 frames, capped at 200. The wait is 20
                        // ms per frame, but at least 250 ms wired or 120 ms otherwise. Example on
                        // the speaker: queue 15 and adaptive 18 give 18 frames and 360 ms. If the
                        // hardware was written within the last 350 ms, a brief starvation waits
                        // only for 3 frames or 100 ms.
                        val targetFrames = max(
                            playbackQueueFrames,
                            max(adaptiveTarget, if (isWired) 6 else 15),
                        ).coerceAtMost(200)
                        val midStreamResume = !hardwareStalled && needsPreRoll
                        val effectiveTarget = if (midStreamResume) 3 else targetFrames
                        val timeoutMs = if (midStreamResume) {
                            100L
                        } else {
                            (targetFrames * 20L).coerceAtLeast(if (isWired) 250L else 120L)
                        }
                        val deadline = now + timeoutMs
                        // A poll followed by offerFirst waits up to 5 ms per step without
                        // consuming anything; the frame already taken is written after the wait.
                        while (!released && jitterBuffer.size < effectiveTarget && System.currentTimeMillis() < deadline) {
                            val extra = jitterBuffer.poll(5L, TimeUnit.MILLISECONDS)
                            if (extra != null) jitterBuffer.offerFirst(extra)
                        }
                        if (released) break
                        needsPreRoll = false
                    }
                    writeFrame(frame)
                } catch (_: InterruptedException) {
                    break
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Counts ready frames plus out-of-order frames; the pending count is read under the
         * track's lock.
         */
        val queueCount: Int
            get() = jitterBuffer.size + synchronized(this) { pendingSequenced.size }

        /**
         * Decoder at the fixed output rate and channel count. Any failure closes the instance and
         * returns null, which makes the track not ok.
         */
        private fun createDecoder(): NativeOpus? {
            val dec: NativeOpus = try {
                NativeOpus()
            } catch (t: Throwable) {
                android.util.Log.w("AudioPlayback", "NativeOpus create gagal: ${t.message}")
                return null
            }
            val initRc = dec.decoderInit(OpusFormat.SAMPLE_RATE, OpusFormat.DECODER_CHANNELS)
            if (initRc != 0) {
                android.util.Log.w("AudioPlayback", "opus decoderInit gagal: $initRc")
                dec.close()
                return null
            }
            return dec
        }

        // Signals the display timeout once no sound has been written for 1.5 s.
        private fun timerCheckDisplay() {
            // Persistent (main) tracks never fire it. It fires once, until a submit clears
            // displayTimeoutTriggered.
            try {
                if (!released && !persistent && !displayTimeoutTriggered &&
                    lastSoundWrite + 1500L < System.currentTimeMillis()
                ) {
                    displayTimeoutTriggered = true
                    onDisplayTimeout?.invoke(speakerId)
                }
            } catch (_: Throwable) {
            }
        }

        // Removes a non-persistent track after 15 s of silence.
        private fun timerCheckRemove() {
            // After 15 s without sound, a non-persistent track removes and releases itself;
            // removeVoiceTrack clears the map slot only if it still holds this instance.
            try {
                if (!released && !persistent && lastSoundWrite + 15000L < System.currentTimeMillis()) {
                    removeVoiceTrack(speakerId, this)
                }
            } catch (_: Throwable) {
            }
        }

        fun applyVolume() {
            val track = audioTrack ?: return
            try {
                track.setVolume(computeTrackVolume(overlay))
            } catch (_: Exception) {
            }
        }

        /**
         * submit also updates lastSoundWrite, so a track that has just received data is not
         * counted as drained for 200 ms, even if nothing has played yet.
         */
        fun isDrained(): Boolean =
            jitterBuffer.isEmpty() &&
                synchronized(this) { pendingSequenced.isEmpty() } &&
                System.currentTimeMillis() - lastSoundWrite > 200L

        /**
         * A stall means data is still arriving (last submit within 250 ms), nothing has reached
         * the hardware for 1.2 s since the burst began or since the last write, and at least 8
         * frames are waiting. Example: queue 10, last submit 100 ms ago, burst began and last
         * write 1.5 s ago, so the track is stalled.
         */
        fun playbackStalled(now: Long): Boolean =
            !released &&
                outputHealthy &&
                incomingBurstAt != 0L &&
                now - lastSubmitAt < 250L &&
                now - max(incomingBurstAt, lastHardwareWriteAt) > 1200L &&
                queueCount >= 8

        // True once input has gone quiet and everything written has been played by the hardware.
        fun isReadyForRemoteEnd(): Boolean {
            // Requires 250 ms without input. It then discards out-of-order frames whose gap can no
            // longer be filled, and needs an empty ready queue, more than 40 ms since the last
            // write, and the playback head at or past the frames written. The head is read as
            // unsigned 32-bit; without an AudioTrack, the written count itself is used, and the
            // check passes.
            val now = System.currentTimeMillis()
            val quietMs = now - lastSubmitAt
            if (quietMs < 250L) return false
            synchronized(this) {
                if (pendingSequenced.isNotEmpty()) {
                    pendingSequenced.clear()
                    expectedSequence = null
                }
            }
            if (!jitterBuffer.isEmpty() || now - lastSoundWrite <= 40L) return false
            val head = audioTrack?.playbackHeadPosition?.toLong()?.and(0xffffffffL)
                ?: writtenPcmFrames
            return head >= writtenPcmFrames
        }

        /**
         * True 250 ms after the last submit.
         */
        fun isRemoteEndQuiet(): Boolean =
            System.currentTimeMillis() - lastSubmitAt >= 250L

        /**
         * Resets per-talk state for a new speaker on the same track. The AudioTrack, decoder,
         * adaptive target and threads are kept, and the shared meter is zeroed.
         */
        fun prepareForNextTalk() {
            jitterBuffer.clear()
            synchronized(this) {
                pendingSequenced.clear()
                expectedSequence = null
            }
            talkEnded = false
            stereoHoldCount = 0
            receivingStereo = false
            rxLimiterGain = 1.0f
            displayTimeoutTriggered = false
            smoothedLevel = 0f
            _level.value = 0f
        }

        /**
         * Unsequenced path. A gap over 350 ms starts a new burst. A gap over 3.5 s clears both
         * queues and the jitter history, so stale audio and old gap timings do not carry over.
         * Frames are queued in the given order.
         */
        @Synchronized
        fun submit(frames: List<ByteArray>) {
            if (released) return
            val now = System.currentTimeMillis()
            if (lastSubmitAt == 0L || now - lastSubmitAt > 350L) {
                incomingBurstAt = now
            }
            talkEnded = false
            if (now - lastSubmitAt > 3500L) {
                jitterBuffer.clear()
                arrivalJitterHistory.clear()
                lastArrivalAt = 0L
                synchronized(this) {
                    pendingSequenced.clear()
                    expectedSequence = null
                }
            }
            lastSubmitAt = now
            lastSoundWrite = now
            displayTimeoutTriggered = false
            for (data in frames) {
                if (released) break
                offerReadyFrame(QueuedOpus(data))
            }
            updateAdaptiveTarget()
        }

        /**
         * Sequenced path, synchronized with the writer's gap filling. The sequence is masked to 16
         * bits and measured forward from expectedSequence: 0..64 ahead is stored (duplicates are
         * ignored) and contiguous frames are drained; more than 0x8000 ahead means behind, and the
         * frame is dropped; anything else resets the window to this frame. Examples: expected
         * 65534, got 1 gives distance 3 and is kept; expected 100, got 98 gives 65534 and is
         * dropped; expected 100, got 300 gives 200 and resets.
         */
        @Synchronized
        fun submitFrame(data: ByteArray, sequence: Int) {
            if (released) return
            if (data.isEmpty()) return
            val now = System.currentTimeMillis()
            if (lastSubmitAt == 0L || now - lastSubmitAt > 350L) {
                incomingBurstAt = now
            }
            if (now - lastSubmitAt > 3500L) {
                jitterBuffer.clear()
                arrivalJitterHistory.clear()
                lastArrivalAt = 0L
                synchronized(this) {
                    pendingSequenced.clear()
                    expectedSequence = null
                }
            }
            lastSubmitAt = now
            lastSoundWrite = now
            displayTimeoutTriggered = false
            talkEnded = false
            val seq = sequence and 0xffff
            val expected = expectedSequence
            if (expected == null) {
                expectedSequence = seq
                pendingSequenced[seq] = data
                drainContiguousFrames()
            } else {
                val distance = audioForwardSequenceDistance(expected, seq)
                when {
                    distance in 0..AUDIO_SEQUENCE_REORDER_WINDOW_FRAMES -> {
                        if (!pendingSequenced.containsKey(seq)) {
                            pendingSequenced[seq] = data
                        }
                        drainContiguousFrames()
                    }
                    // Late duplicate from behind the window: ignore.
                    distance > 0x8000 -> return
                    else -> {
                        android.util.Log.w(
                            "AudioPlayback",
                            "sequence jump expected=$expected got=$seq; reset jitter",
                        )
                        // A reset clears only the pending frames; frames already in the ready
                        // queue still play.
                        pendingSequenced.clear()
                        expectedSequence = seq
                        pendingSequenced[seq] = data
                        drainContiguousFrames()
                    }
                }
            }
            updateAdaptiveTarget()
        }

        /**
         * Keeps at most playbackQueueFrames + 64 frames, clamped to 4..200, dropping the oldest
         * first; with 15 the limit is 79.
         */
        private fun offerReadyFrame(frame: QueuedOpus) {
            val playbackHeadroom = (playbackQueueFrames + 64).coerceIn(4, 200)
            while (jitterBuffer.size >= playbackHeadroom) {
                jitterBuffer.poll()
                android.util.Log.w("AudioPlayback", "jitter overflow — drop oldest frame")
            }
            jitterBuffer.offer(frame)
        }

        /**
         * Moves the run that starts at expectedSequence into the ready queue and advances the
         * counter, wrapping from 65535 to 0; it stops at the first missing number. The caller
         * holds the track's lock.
         */
        private fun drainContiguousFrames() {
            var expected = expectedSequence ?: return
            while (true) {
                val data = pendingSequenced.remove(expected) ?: break
                offerReadyFrame(QueuedOpus(data, expected))
                expected = (expected + 1) and 0xffff
                expectedSequence = expected
            }
        }

        // Skips a lost frame: FEC from the next packet if it is present, otherwise PLC.
        @Synchronized
        private fun takeMissingSequencedFrame(): QueuedOpus? {
            // Called by the writer after an empty poll. With nothing pending within 64 ahead, it
            // returns null and the writer just waits. Otherwise it gives up exactly one missing
            // number: if the very next frame exists, that frame's FEC rebuilds the missing one and
            // the run is drained; otherwise a PLC frame is returned. Example: 10 expected but
            // missing, 13 present, gives PLC for 10, PLC for 11, then FEC from 13 for 12.
            val expected = expectedSequence ?: return null
            var nearest = Int.MAX_VALUE
            var nearestData: ByteArray? = null
            for (distance in 1..AUDIO_SEQUENCE_REORDER_WINDOW_FRAMES) {
                val candidate = pendingSequenced[(expected + distance) and 0xffff]
                if (candidate != null) {
                    nearest = distance
                    nearestData = candidate
                    break
                }
            }
            nearestData ?: return null
            expectedSequence = (expected + 1) and 0xffff
            if (nearest == 1) {
                drainContiguousFrames()
                return QueuedOpus(nearestData, expected, true)
            }
            return QueuedOpus(null, expected)
        }

        /**
         * Called on each submit. Gaps of 1..500 ms between submits go into a 50-entry history, and
         * at least 5 are needed. The extra frames are 2 + stdDev/20 ms, added to the tier floor
         * and capped at 30; for example, a stdDev of 40 ms gives 4 extra frames. The target grows
         * at once and shrinks by one frame per second.
         */
        private fun updateAdaptiveTarget() {
            val now = System.currentTimeMillis()

            if (lastArrivalAt > 0) {
                val delta = now - lastArrivalAt
                if (delta in 1..500) {
                    arrivalJitterHistory.addLast(delta)
                    if (arrivalJitterHistory.size > 50) {
                        arrivalJitterHistory.removeFirst()
                    }
                }
            }
            lastArrivalAt = now
            if (arrivalJitterHistory.size < 5) return

            val mean = arrivalJitterHistory.map { it.toDouble() }.average()
            var variance = 0.0
            for (v in arrivalJitterHistory) variance += (v - mean) * (v - mean)
            variance /= arrivalJitterHistory.size
            val stdDev = sqrt(variance)

            val additionalFrames = (2.0 + stdDev / 20.0).toInt().coerceAtLeast(0)

            val minFloor = OpusFormat.jitterMinFor(OpusFormat.activeTier)
            val desired = (minFloor + additionalFrames).coerceIn(minFloor, 30)

            // Grow immediately, shrink by one frame per second.
            if (desired >= adaptiveTarget + 1) {
                adaptiveTarget = desired
                lastTargetDecayAt = now
            } else if (desired < adaptiveTarget && now - lastTargetDecayAt >= 1000L) {
                adaptiveTarget = (adaptiveTarget - 1).coerceAtLeast(desired)
                lastTargetDecayAt = now
            }

            if (now - lastAdaptiveLogAt >= 1000L) {
                lastAdaptiveLogAt = now
                android.util.Log.v(
                    "VoiceTrack",
                    "adaptiveTarget=$adaptiveTarget desired=$desired stdDev=${"%.1f".format(stdDev)}ms history=${arrivalJitterHistory.size} tierMin=$minFloor",
                )
            }
        }

        fun markTalkStarted() {
            talkEnded = false
        }

        fun markTalkEnded() {
            talkEnded = true
        }

        /**
         * A primary track can pass to another speaker once its talk is marked ended or nothing has
         * arrived for 600 ms.
         */
        fun canBeReplacedAsPrimary(now: Long): Boolean {
            if (talkEnded) return true
            return now - lastSubmitAt >= 600L
        }

        /**
         * Samples above 30146 are compressed so that the excess becomes excess/(1 + excess) of the
         * headroom, which never reaches full scale. Example: 32767 has an excess of 1, giving
         * 30146 + 0.5 × 2621 ≈ 31456.
         */
        private fun applySoftLimiter(buf: ShortArray, n: Int) {
            val threshold = 30146.0f
            val headroom = Short.MAX_VALUE - threshold
            for (i in 0 until n) {
                val sample = buf[i].toFloat()
                val absValue = kotlin.math.abs(sample)
                if (absValue <= threshold) continue
                val sign = if (sample < 0f) -1f else 1f
                val excess = (absValue - threshold) / headroom
                val compressed = threshold + (excess / (1f + excess)) * headroom
                buf[i] = (compressed * sign).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
            }
        }

        /**
         * Raises a quiet frame toward a 31456.318 peak by at most 1.25× and never lowers it.
         * Example: a peak of 20000 gets 1.25× and becomes 25000; a peak of 30000 gets about
         * 1.049×; silence is left alone.
         */
        private fun applyListenerGain(buf: ShortArray, n: Int) {
            val targetPeak = 31456.318f
            var peak = 0f
            for (i in 0 until n) {
                val value = kotlin.math.abs(buf[i].toFloat())
                if (value > peak) peak = value
            }
            if (peak <= 0f) return
            val gain = min(1.25f, targetPeak / peak)
            if (gain <= 1f) return
            for (i in 0 until n) {
                buf[i] = (buf[i] * gain).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
            }
        }

        /**
         * Attacks instantly to threshold/peak (floor 0.1), then releases by 0.003 per frame.
         * Example: a peak of 31456 drops the gain to about 0.833, and recovering to 1 takes about
         * 56 frames. It runs last, so it bounds what the listener gain and soft limiter produced.
         */
        private fun applyRxPeakLimiter(buf: ShortArray, n: Int) {
            var peak = 0f
            for (i in 0 until n) {
                val v = kotlin.math.abs(buf[i].toFloat())
                if (v > peak) peak = v
            }

            val targetGain = if (peak > RX_LIMITER_THRESHOLD && peak > 0f) {
                (RX_LIMITER_THRESHOLD / peak).coerceIn(0.1f, 1.0f)
            } else 1.0f

            // Instant attack, slow release.
            rxLimiterGain = if (targetGain < rxLimiterGain) targetGain
                            else min(1.0f, rxLimiterGain + RX_LIMITER_RELEASE)
            if (rxLimiterGain < 1.0f) {
                for (i in 0 until n) {
                    buf[i] = (buf[i] * rxLimiterGain).toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        .toShort()
                }
            }
        }

        /**
         * Compares the side (L−R) energy with the mean channel energy over the frame. Stereo is
         * declared when mid exceeds 1000 and side/mid ≥ 0.2; for example, L = 1000 and R = 0 give
         * side/mid = 2. The flag then holds for 100 frames, so brief mono passages do not flip it.
         * Identical channels give a side energy of 0.
         */
        private fun detectStereo(n: Int) {
            var mid = 0.0
            var side = 0.0
            var i = 0
            while (i < n) {
                val l = decodeBuffer[i * 2].toDouble()
                val r = decodeBuffer[i * 2 + 1].toDouble()
                mid += (l * l + r * r) * 0.5
                val diff = l - r
                side += diff * diff
                i++
            }
            val hasStereo = mid > 1000.0 && side / mid >= 0.20
            if (hasStereo) {
                stereoHoldCount = 100
            } else if (stereoHoldCount > 0) {
                stereoHoldCount--
            }
            receivingStereo = stereoHoldCount > 0
        }

        /**
         * Decoding with no data asks the decoder to conceal one frame; a failed or empty result
         * writes nothing.
         */
        private fun writePlcFrame() {
            val track = audioTrack ?: return
            val dec = decoder ?: return
            val samples = try {
                dec.decode(null, 0, 0, decodeBuffer, 0, frameSamples)
            } catch (_: Exception) {
                -1
            }
            if (samples > 0) {
                outputPcm(track, samples)
            }
        }

        /**
         * Frames under 4 bytes or above the maximum, and decode errors, become a frame of silence
         * so that playback timing continues. frame.useFec decodes this packet's redundancy for the
         * previous, lost frame.
         */
        private fun writeFrame(frame: QueuedOpus) {
            val track = audioTrack ?: return
            val dec = decoder ?: return
            val data = frame.data
            if (data == null) {
                writePlcFrame()
                return
            }
            diagnosticMaxOpusBytes = max(diagnosticMaxOpusBytes, data.size)
            if (data.size < 4 || data.size > OpusFormat.MAX_FRAME_BYTES) {
                android.util.Log.w("AudioPlayback", "frame tidak valid (${data.size}B) - silence")
                writeSilence(track)
                return
            }
            val samples = try {
                dec.decode(data, 0, data.size, decodeBuffer, 0, frameSamples, frame.useFec)
            } catch (e: Exception) {
                android.util.Log.w("AudioPlayback", "opus decode error: ${e.message}")
                -1
            }
            if (samples <= 0) {
                writeSilence(track)
                return
            }
            outputPcm(track, samples)
        }

        private fun writeSilence(track: AudioTrack) {
            decodeBuffer.fill(0)
            outputPcm(track, frameSamples)
        }

        /**
         * Processing order is listener gain, then soft limiter, then peak limiter. A track that is
         * no longer playing is restarted once. If that fails, or a write returns ≤ 0 or throws,
         * the track is marked unhealthy, onUnderrun fires, and the timestamps stay old, so the
         * next acquire rebuilds the track. On success, the write and output-active times advance
         * and, when not capturing, the meter is set from this frame's energy.
         */
        private fun outputPcm(track: AudioTrack, decodedSamplesPerChannel: Int) {
            val samples = decodedSamplesPerChannel * 2
            detectStereo(decodedSamplesPerChannel)
            applyListenerGain(decodeBuffer, samples)
            applySoftLimiter(decodeBuffer, samples)
            applyRxPeakLimiter(decodeBuffer, samples)
            if (released || !outputHealthy) return
            var failed = false
            try {
                if (track.state != AudioTrack.STATE_INITIALIZED) {
                    outputHealthy = false
                } else if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    // Resume a track that stopped playing; if it cannot resume, it is rebuilt on the next frame.
                    track.play()
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        outputHealthy = false
                    }
                }
                if (!outputHealthy) throw IllegalStateException("AudioTrack cannot resume")
                var offset = 0
                while (offset < samples && !released) {
                    val written =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            track.write(decodeBuffer, offset, samples - offset, AudioTrack.WRITE_BLOCKING)
                        } else {
                            @Suppress("DEPRECATION")
                            track.write(decodeBuffer, offset, samples - offset)
                        }
                    if (written <= 0) {
                        failed = true
                        outputHealthy = false
                        android.util.Log.w(
                            "AudioPlayback",
                            "AudioTrack write failed speaker=$speakerId code=$written; rebuild on next frame",
                        )
                        break
                    }
                    offset += written
                    // write counts shorts, and two interleaved shorts make one PCM frame.
                    writtenPcmFrames += written / 2
                }
            } catch (e: Exception) {
                failed = true
                outputHealthy = false
                android.util.Log.w(
                    "AudioPlayback",
                    "AudioTrack output failed speaker=$speakerId; rebuild on next frame",
                    e,
                )
            }
            if (failed) {
                try {
                    onUnderrun?.invoke(track)
                } catch (_: Exception) {
                }
                return
            }
            lastSoundWrite = System.currentTimeMillis()
            lastHardwareWriteAt = lastSoundWrite
            markOutputActive()

            var peakRms = 0
            run {
                var i = 0
                var sumSq = 0.0
                val n = samples
                while (i < n) {
                    val sample = decodeBuffer[i].toDouble()
                    sumSq += sample * sample
                    i++
                    if (i == n) peakRms = kotlin.math.sqrt(sumSq / max(n, 1)).toInt()
                }
            }
            diagnosticPeakRms = max(diagnosticPeakRms, peakRms)
            diagnosticFrames += 1
            if (!loggedFirstPcm) {
                loggedFirstPcm = true
                android.util.Log.i(
                    "AudioPlayback",
                    "RX first PCM speaker=$speakerId overlay=$overlay rms=$peakRms track=${track.playState}",
                )
            }
            if (lastSoundWrite - lastPcmDiagnosticAt >= 2000L) {
                lastPcmDiagnosticAt = lastSoundWrite
                android.util.Log.i(
                    "AudioPlayback",
                    "RX PCM speaker=$speakerId peakRms=$diagnosticPeakRms frames=$diagnosticFrames opusMax=$diagnosticMaxOpusBytes volume=${computeTrackVolume(overlay)} capturing=${isCapturing()} track=${track.playState} head=${track.playbackHeadPosition} written=$writtenPcmFrames",
                )
                diagnosticPeakRms = 0
                diagnosticFrames = 0
                diagnosticMaxOpusBytes = 0
            }
            levelEnergySum += run {
                var s = 0.0
                var i = 0
                while (i < samples) {
                    val v = decodeBuffer[i].toDouble(); s += v * v; i++
                }
                s
            }
            levelSampleCount += samples
            levelCount++
            if (levelCount >= 1) {
                // With a count of 1, the meter refreshes on every frame; it is skipped while
                // capturing so that the transmit level stays on display.
                if (!isCapturing()) {
                    smoothedLevel = meterLevelFromMeanSquare(levelEnergySum / max(levelSampleCount, 1))
                    _level.value = smoothedLevel
                    lastPlaybackLevelAt = SystemClock.uptimeMillis()
                }
                levelEnergySum = 0.0
                levelSampleCount = 0
                levelCount = 0
            }
        }

        /**
         * The order matters: mark the track released and clear the queues so the writer stops,
         * interrupt the writer and wait up to 300 ms for it, stop the timers, stop and release the
         * AudioTrack, wait again, and only then release the decoder. It can run on the writer or
         * timer thread, so it never joins its own thread.
         */
        fun stopAndRelease() {
            released = true
            jitterBuffer.clear()
            synchronized(this) {
                pendingSequenced.clear()
                expectedSequence = null
            }
            writerThread.interrupt()
            if (Thread.currentThread() !== writerThread) {
                try { writerThread.join(300L) } catch (_: InterruptedException) {}
            }
            try { timer.shutdownNow() } catch (_: Exception) {}
            audioTrack?.let { track ->
                try { track.attachAuxEffect(0) } catch (_: Exception) {}
                try { track.pause() } catch (_: Exception) {}
                try { track.flush() } catch (_: Exception) {}
                try { track.stop() } catch (_: Exception) {}
                try { track.release() } catch (_: Exception) {}
            }
            if (Thread.currentThread() !== writerThread && writerThread.isAlive) {
                try { writerThread.join(300L) } catch (_: InterruptedException) {}
            }
            try { decoder?.decoderRelease() } catch (_: Exception) {}
            try { decoder?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Cancels a pending end job for this speaker, so its drain does not release a track that is
     * talking again, and clears the main track's ended mark.
     */
    fun onRemoteTalkStart(speakerId: Int) {
        talkEndToneJobs.remove(speakerId)?.cancel()

        talkEndDrainJobs.remove(speakerId)?.cancel()
        if (mainTrack?.speakerId == speakerId) mainTrack?.markTalkStarted()
    }

    /**
     * Launches a drain job. It marks the talk ended (for the main speaker, it also un-ducks
     * overlays when not capturing) and waits up to 10 s in 20 ms steps for isReadyForRemoteEnd. It
     * releases the track if it never drains, plays the end tone, releases an overlay track, clears
     * an idle meter and reports onRemoteAudioFinished. The track is looked up once, when the job
     * starts.
     */
    fun onRemoteTalkEnd(speakerId: Int) {
        talkEndToneJobs.remove(speakerId)?.cancel()

        talkEndDrainJobs.remove(speakerId)?.cancel()
        talkEndDrainJobs[speakerId] = scope.launch {
            val isMain = mainTrack?.speakerId == speakerId
            val track = if (isMain) mainTrack else voiceTracks[speakerId]

            if (isMain) {
                mainTrack?.markTalkEnded()
                if (!isCapturing()) {
                    for (t in voiceTracks.values) {
                        if (t.overlay) {
                            t.overlay = false
                            t.applyVolume()
                        }
                    }
                }
            } else {
                track?.markTalkEnded()
            }

            // Wait for the track to finish playing before the end tone.
            var waited = 0L
            val maxWaitMs = 10_000L
            while (waited < maxWaitMs && track != null && !track.isReadyForRemoteEnd()) {
                delay(20L)
                waited += 20L
            }
            // Timeout: detach the track under trackLock only if it is still in its slot, then
            // release it; the next packet builds a new track.
            if (track != null && !track.isReadyForRemoteEnd()) {
                synchronized(trackLock) {
                    if (mainTrack === track) mainTrack = null
                    voiceTracks.remove(speakerId, track)
                }
                track.stopAndRelease()
                Log.w("AudioPlayback", "remote end drain timeout speaker=$speakerId; track recreated")
            }

            playRemoteEndTone()

            if (!isMain) {
                if (track != null) voiceTracks.remove(speakerId, track)
                track?.stopAndRelease()
            }

            val main = mainTrack
            if (voiceTracks.isEmpty() && (main == null || main.isDrained())) {
                if (!isCapturing()) {
                    smoothedLevel = 0f
                    _level.value = 0f
                }
            }

            try {
                onRemoteAudioFinished?.invoke(speakerId)
            } catch (_: Exception) {
            }
            talkEndDrainJobs.remove(speakerId)
        }
    }

    /**
     * WAV tones go through SoundPool with 1 s of busy time; other formats go through MediaPlayer,
     * which respects mute.
     */
    private fun playRemoteEndTone() {
        if (muted) return
        val vol = remoteEndToneVolume.coerceIn(0f, 1f)
        if (vol <= 0f) return
        val file = remoteEndToneFile
        if (file.endsWith(".wav", true)) {
            markOutputActive(1000L)
            playWavQuick(file, vol)
        } else {
            scope.launch {
                playAssetToneAwait(file, 1500L, vol, respectMute = true)
            }
        }
    }

    /**
     * Without expected, whatever is in the slot is released. With it, the slot is cleared only if
     * it still holds that instance, but that instance is released in every case.
     */
    private fun removeVoiceTrack(speakerId: Int, expected: VoiceTrack? = null) {
        if (expected == null) {
            voiceTracks.remove(speakerId)?.stopAndRelease()
            return
        }
        if (voiceTracks[speakerId] === expected) voiceTracks.remove(speakerId)
        expected.stopAndRelease()
    }

    /**
     * Idempotent. Refreshes the profile, sets playing, and starts a 50 ms loop that polls the call
     * state. When not capturing and no RX level has arrived for 90 ms, the loop decays the meter
     * by 0.78 per step and snaps values below 0.01 to 0; from 1.0 that takes 19 steps, about 0.95
     * s.
     */
    fun startPlayback() {
        if (playing) return
        playbackProfile = profileFor(audioMode)
        playing = true
        levelDecayJob?.cancel()
        levelDecayJob = scope.launch {
            while (playing) {
                updateAudioFocus()
                if (!isCapturing() && SystemClock.uptimeMillis() - lastPlaybackLevelAt >= 90L && smoothedLevel > 0f) {
                    smoothedLevel *= 0.78f
                    if (smoothedLevel < 0.01f) smoothedLevel = 0f
                    _level.value = smoothedLevel
                }
                delay(50L)
            }
        }
    }

    /**
     * Stops the decay loop, all jobs and all tracks; it also reopens the audio gate and clears
     * onAudioFocusLost.
     */
    fun stopPlayback() {
        playing = false
        levelDecayJob?.cancel()
        levelDecayJob = null

        audioGateClosed = false
        onAudioFocusLost = null
        talkEndToneJobs.values.forEach { it.cancel() }
        talkEndToneJobs.clear()
        talkEndDrainJobs.values.forEach { it.cancel() }
        talkEndDrainJobs.clear()
        preWarmDeferred.values.forEach { it.complete(null) }
        preWarmDeferred.clear()
        voiceTracks.values.forEach { it.stopAndRelease() }
        voiceTracks.clear()
        mainTrack?.stopAndRelease()
        mainTrack = null
        smoothedLevel = 0f
        _level.value = 0f
    }

    /**
     * True until the last marked deadline; written frames and tones extend it.
     */
    fun isOutputActive(): Boolean = SystemClock.uptimeMillis() < outputActiveUntil
    /**
     * Only the main track's stereo detection counts.
     */
    fun isReceivingStereo(): Boolean = mainTrack?.receivingStereo == true

    companion object
}
