package id.landefen.free.audio

import android.media.AudioTrack
import android.os.Build
import android.util.Log
import id.landefen.free.opus.DeviceAudioTier
import id.landefen.free.opus.OpusFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mengatur fallback runtime dari [DeviceAudioTier.HIGH_QUALITY] ke
 * [DeviceAudioTier.CONSERVATIVE] ketika [AudioTrack] mengalami underrun
 * berulang dalam waktu tertentu.
 *
 * ## Threshold
 * -  [UNDERRUN_LIMIT] underrun dalam [UNDERRUN_WINDOW_MS] ms → fallback.
 * -  Minimum [FALLBACK_DEBOUNCE_MS] ms antara dua fallback beruntun.
 * -  Pada API ≥ 24, `underrunCount` dari [AudioTrack] hanya dicatat ke log.
 */
class AudioQualityManager {

    companion object {
        private const val TAG = "AudioQualityManager"

        /** Jumlah underrun yang dibutuhkan dalam jendela [UNDERRUN_WINDOW_MS] untuk memicu fallback. */
        private const val UNDERRUN_LIMIT = 3

        /** Jendela sliding untuk menghitung underrun dalam ms. */
        private const val UNDERRUN_WINDOW_MS = 10_000L

        /** Minimum ms antara dua fallback beruntun (debounce). */
        private const val FALLBACK_DEBOUNCE_MS = 5_000L
    }

    // ---- Backing state ----

    /** Apakah HIGH_QUALITY diminta oleh user. */
    @Volatile
    var userWantsHighQuality: Boolean = false
        set(value) {
            field = value
            // Bila preferensi dimatikan, reset state fallback.
            if (!value) {
                fallbackActive = false
                _wasFallenBack.value = false
                // The timestamps are wiped so underruns from before the reset cannot count toward
                // a new window.
                synchronized(underrunLock) {
                    underrunWriteIndex = 0
                    underrunTimestamps.fill(0L)
                }
            }
            applyTier()
        }

    /** Apakah fallback CONSERVATIVE sedang aktif. */
    @Volatile
    private var fallbackActive: Boolean = false

    private val _tier = MutableStateFlow(DeviceAudioTier.CONSERVATIVE)

    /** Tier efektif saat ini (setelah evaluasi fallback). */
    val tierFlow: StateFlow<DeviceAudioTier> = _tier.asStateFlow()
    val effectiveTier: DeviceAudioTier get() = _tier.value

    /**
     * Apakah pernah terjadi fallback runtime sejak reset terakhir?
     */
    private val _wasFallenBack = MutableStateFlow(false)
    val wasFallenBack: StateFlow<Boolean> = _wasFallenBack.asStateFlow()

    /** Debounce: timestamp fallback terakhir. */
    @Volatile
    private var lastFallbackAt: Long = 0L

    // ---- Ring buffer untuk underrun timestamps ----
    private val underrunTimestamps = LongArray(UNDERRUN_LIMIT)
    private var underrunWriteIndex = 0
    private val underrunLock = Any()

    // ---- Callback notifikasi ----
    /**
     * Dipanggil ketika fallback terjadi.
     */
    var onFallback: (() -> Unit)? = null

    // ---- API publik ----

    /**
     * Mencatat satu underrun; memicu fallback bila ambang tercapai.
     *
     * @param audioTrack bila ada dan API ≥ 24, [AudioTrack.getUnderrunCount] dicatat ke log.
     */
    fun recordUnderrun(audioTrack: AudioTrack? = null) {
        // Nothing is recorded while high quality is off or a fallback is already in effect.
        if (!userWantsHighQuality || fallbackActive) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && audioTrack != null) {
            try {
                val hwCount = audioTrack.underrunCount
                if (hwCount > 0) {
                    Log.d(TAG, "AudioTrack.underrunCount=$hwCount — konfirmasi hardware")
                }
            } catch (_: Exception) {}
        }

        val now = System.currentTimeMillis()
        val shouldFallback: Boolean

        synchronized(underrunLock) {
            // The ring keeps only the last UNDERRUN_LIMIT timestamps. Underruns at 0, 4000 and
            // 9000 ms trigger a fallback. At 0, 4000 and 11000 ms they do not, but a further one
            // at 12000 ms leaves 4000, 11000 and 12000 in the ring and triggers one.
            underrunTimestamps[underrunWriteIndex % UNDERRUN_LIMIT] = now
            underrunWriteIndex++

            // Hitung underrun dalam UNDERRUN_WINDOW_MS ms terakhir
            shouldFallback = underrunWriteIndex >= UNDERRUN_LIMIT &&
                underrunTimestamps.all { it > 0L && now - it <= UNDERRUN_WINDOW_MS }
        }

        if (shouldFallback) {
            triggerFallback()
        }
    }

    /**
     * Reset fallback dan riwayat underrun, lalu terapkan ulang tier.
     */
    fun resetFallback() {
        fallbackActive = false
        _wasFallenBack.value = false
        synchronized(underrunLock) {
            underrunWriteIndex = 0
            underrunTimestamps.fill(0L)
        }
        applyTier()
    }

    // ---- Internal ----

    private fun triggerFallback() {
        val now = System.currentTimeMillis()
        // Debounce: jangan fallback lagi dalam 5 detik dari fallback sebelumnya
        if (now - lastFallbackAt < FALLBACK_DEBOUNCE_MS) return

        lastFallbackAt = now
        fallbackActive = true
        Log.w(TAG, "Underrun threshold tercapai — fallback ke CONSERVATIVE")
        // The tier is applied before onFallback runs, so the callback already sees CONSERVATIVE.
        applyTier()
        try { onFallback?.invoke() } catch (_: Exception) {}
        _wasFallenBack.value = true
    }

    private fun applyTier() {
        // HIGH_QUALITY applies only when the user asks for it and no fallback is active.
        val newTier = if (userWantsHighQuality && !fallbackActive) {
            DeviceAudioTier.HIGH_QUALITY
        } else {
            DeviceAudioTier.CONSERVATIVE
        }
        OpusFormat.activeTier = newTier
        _tier.value = newTier
        Log.i(TAG, "activeTier=$newTier (userWants=$userWantsHighQuality fallback=$fallbackActive)")
    }
}
