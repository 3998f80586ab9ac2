/*
 * One process-wide tracker: record is fed each arriving packet, and snapshot turns the shared
 * counters into loss and jitter figures with tiered recommendations. Both methods are
 * synchronized, because the counters and stream map are shared across all speakers.
 */
package id.landefen.free.net

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Estimates audio packet loss and jitter per speaker from 16-bit sequence numbers:
 * missing sequences count as loss, unstable packet spacing as jitter.
 */
object AudioNetworkHealth {
    data class Snapshot(val lossPercent: Int, val jitterMs: Int) {
        /**
         * Tiers are checked from the worst down, so loss 9 with jitter 190 gives 25.
         */
        val protectionPercent: Int
            get() = when {
                lossPercent >= 15 || jitterMs >= 180 -> 25
                lossPercent >= 8 || jitterMs >= 100 -> 20
                lossPercent >= 4 || jitterMs >= 60 -> 15
                lossPercent >= 2 || jitterMs >= 35 -> 10
                else -> 5
            }
        val needsRedundancy: Boolean get() = lossPercent >= 3 || jitterMs >= 55
    }
    private data class Stream(var seq: Int, var arrivalAt: Long)
    private val streams = HashMap<Int, Stream>()
    private var received = 0L
    private var missing = 0L
    private var jitterEma = 0.0

    /**
     * A speaker's state restarts after 3.5 s of silence, and both counters are halved past 2000 so
     * that older history fades.
     */
    @Synchronized
    fun record(speakerId: Int, sequence: Int, now: Long = System.currentTimeMillis()) {
        val seq = sequence and 0xffff
        val prev = streams[speakerId]
        if (prev == null || now - prev.arrivalAt > 3500L) { streams[speakerId] = Stream(seq, now); received++; return }
        // Wraps at 16 bits, so last 65534 and new 1 give delta 3, which counts 2 lost; a delta
        // above 32768 is treated as stale and dropped.
        val delta = (seq - prev.seq) and 0xffff
        if (delta == 0 || delta > 32768) return
        if (delta <= 64) missing += (delta - 1)
        val gap = (now - prev.arrivalAt).coerceIn(0L, 500L)
        // Moving average of how far packet spacing strays from 20 ms, with gaps clamped to 500 ms.
        jitterEma = if (jitterEma == 0.0) abs(gap - 20).toDouble() else jitterEma * 0.88 + abs(gap - 20) * 0.12
        prev.seq = seq; prev.arrivalAt = now; received++
        if (received + missing > 2000L) { received /= 2L; missing /= 2L }
    }

    @Synchronized
    fun snapshot(): Snapshot {
        val total = received + missing
        // Loss stays 0 until at least 10 packets are tallied.
        val loss = if (total < 10) 0 else ((missing * 100.0) / total).roundToInt().coerceIn(0, 100)
        return Snapshot(loss, jitterEma.roundToInt().coerceIn(0, 500))
    }
}
