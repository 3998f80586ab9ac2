/*
 * Runs the microphone capture loop on AudioCapture. An optional intro PCM clip goes through the
 * Opus encoder first. After that, the loop reads AudioRecord, cuts the samples into fixed frames,
 * shapes each frame (DC blocker, gain with soft clip, peak limiter, noise gate), updates the
 * levels, encodes, and hands packets to onBatch in batches. Samples too few to fill a frame stay
 * in a carry buffer for the next read. The loop reads shared AudioCapture state (the capturing
 * flag, captureGain, VOX settings, networkProtectionPercent) and writes voxLastVoiceAt. It stops
 * when capturing clears, when VOX silence fires, or when reads keep failing. Pending packets are
 * flushed on every exit path.
 */
package id.landefen.free.audio

import android.media.AudioRecord
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import id.landefen.free.opus.DeviceAudioTier
import id.landefen.free.opus.NativeOpus
import id.landefen.free.opus.OpusFormat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Suspends only during the intro's 20 ms pacing delay. The mic reads in the main loop block the
 * calling thread.
 */
internal suspend fun AudioCapture.runCaptureLoop(
    frameShorts: Int,
    introIsEnabled: Boolean,
    introPcm: ShortArray?,
    introLocalStartedAt: Long,
    introShouldSend: Boolean,
    finalProfile: AudioCapture.CaptureProfile,
    channels: Int,
    enc: NativeOpus,
    frameSamples: Int,
    onBatch: (List<ByteArray>) -> Unit,
    rec: AudioRecord,
    gateEnabled: Boolean,
    usingBluetoothMic: Boolean,
    allowVoxAutoStop: Boolean
) {
    try {
                // Naikkan prioritas thread capture ke prioritas audio
                Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            } catch (_: Exception) {}

            // Alokasi buffer di luar loop
            val readBuf = ShortArray(frameShorts)
            val pcmFrame = ShortArray(frameShorts)
            // Fits every case: the carry holds fewer than frameShorts leftover samples, and each
            // read adds at most readBuf.size, which is frameShorts.
            val carry = ShortArray(frameShorts * 2) // Pastikan mengalokasikan cukup ruang untuk sisa
            var carryN = 0
            val opusOut = ByteArray(OpusFormat.MAX_FRAME_BYTES)
            var readErrors = 0
            
            // Starts the VOX silence clock when the loop starts, so an older timestamp cannot
            // trigger an immediate stop.
            voxLastVoiceAt = SystemClock.uptimeMillis()

            // Penampung batch paket opus
            val batch = ArrayList<ByteArray>()
            var lastBtProbeAt = 0L
            var burstFrame = 0
            // Starting from the current value means the encoder is reconfigured only when the
            // value later changes.
            var appliedLoss = networkProtectionPercent

            // Noise gate: adaptive floor, semakin sunyi semakin ketat
            var gateGain = AudioCapture.GATE_FLOOR
            var gateOpen = false

            try {
                // Intro: PCM intro dikirim per frame sebelum mic mulai dibaca
                if (introIsEnabled && introPcm != null && capturing.get()) {
                    val introFrame = ShortArray(frameShorts)
                    val elapsedLocal = max(SystemClock.elapsedRealtime() - introLocalStartedAt, 0L)
                    // When the intro is not sent, the offset skips past the part that has already
                    // elapsed. For example, 500 ms at 48000 Hz mono gives 24000 shorts, capped at
                    // the clip length. The rest is still paced at 20 ms per frame, so mic reading
                    // starts only when the intro would have ended.
                    var introOffset = if (introShouldSend) {
                        0
                    } else {
                        min(elapsedLocal * finalProfile.sampleRate / 1000L * channels, introPcm.size.toLong()).toInt()
                    }
                    var introStarted = false

                    // Satu frame intro tiap 20 ms
                    while (introOffset < introPcm.size && capturing.get()) {
                        introStarted = true
                        // Zeroing first pads the last, partial intro frame with silence.
                        introFrame.fill(0)
                        val need = min(frameShorts, introPcm.size - introOffset)
                        System.arraycopy(introPcm, introOffset, introFrame, 0, need)
                        introOffset += need
                        
                        // Hitung level intro untuk visual
                        if (introShouldSend) {
                            onSelfLevel(introFrame, frameShorts)
                            val lenClip = enc.encode(introFrame, 0, frameSamples, opusOut, 0, opusOut.size)
                            if (lenClip > 0) {
                                onBatch(listOf(opusOut.copyOf(lenClip)))
                            }
                        }
                        delay(20L)
                    }
                    
                    // Buang frame mic yang sudah terbaca driver selama intro
                    if (introStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Up to 24 non-blocking reads throw away audio the driver buffered during
                        // the intro. The non-blocking read mode needs API 23, hence the version
                        // check.
                        repeat(24) { rec.read(readBuf, 0, readBuf.size, AudioRecord.READ_NON_BLOCKING) }
                    }
                }

                // ENGINE UTAMA: Bekerja bila flag capturing aktif
                outer@ while (capturing.get()) {
                    val n = rec.read(readBuf, 0, readBuf.size)
                    if (n <= 0) {
                        // Counts consecutive failures, since it is reset after any good read. A
                        // dead object fails at once; other errors fail after 8 in a row, with 10
                        // ms sleeps between them.
                        readErrors++
                        if (n == AudioRecord.ERROR_DEAD_OBJECT || readErrors >= 8) {
                            throw IllegalStateException("AudioRecord.read gagal: $n")
                        }
                        try { Thread.sleep(10) } catch (_: InterruptedException) {}
                        continue
                    }
                    readErrors = 0

                    // Gabung sisa (carry) dari frame sebelumnya + data baru
                    System.arraycopy(readBuf, 0, carry, carryN, n)
                    // Example: frameShorts 960, carryN 300, n 960 gives avail 1260, which is one
                    // frame with 300 samples left to carry.
                    val avail = carryN + n

                    var off = 0
                    val nframes = avail / frameShorts
                    var voxTriggered = false

                    for (f in 0 until nframes) {
                        if (!capturing.get()) break
                        
                        // Salin satu frame dari buffer gabungan
                        System.arraycopy(carry, off, pcmFrame, 0, frameShorts)
                        // All processing below changes pcmFrame in place.
                        val pcm = pcmFrame
                        off += frameShorts

                        val captureGain = this.captureGain
                        // DC blocker (HIGH_QUALITY), lalu gain + soft-clip + peak limiter
                        if (OpusFormat.activeTier == DeviceAudioTier.HIGH_QUALITY) {
                            applyDcBlocker(pcm, frameShorts, channels)
                        }
                        for (i in 0 until frameShorts) {
                            pcm[i] = softClip(pcm[i] * captureGain)
                        }
                        applyPeakLimiter(pcm, frameShorts)

                        // Noise gate: frame pelan diredam menuju gain 0.3
                        if (gateEnabled) {
                            var sumSq = 0.0
                            for (i in 0 until frameShorts) {
                                val x = pcm[i].toDouble(); sumSq += x * x
                            }
                            val lvl = (sqrt(sumSq / frameShorts.toDouble()) / 32768.0).toFloat()
                            // Hysteresis: the gate opens at GATE_OPEN_RMS, closes below
                            // GATE_CLOSE_RMS, and levels in between keep the last state, which
                            // stops chatter near the threshold.
                            gateOpen = when {
                                lvl >= AudioCapture.GATE_OPEN_RMS -> true
                                lvl < AudioCapture.GATE_CLOSE_RMS -> false
                                else -> gateOpen
                            }
                            val target = if (gateOpen) 1f else AudioCapture.GATE_FLOOR
                            val rate = if (target > gateGain) AudioCapture.GATE_ATTACK else AudioCapture.GATE_RELEASE
                            // Gain moves a fraction of the way toward the target on each frame,
                            // using the attack rate when rising and the release rate when falling.
                            // For example, with a rate of 0.5, going from 0.3 toward 1 gives 0.65.
                            gateGain += (target - gateGain) * rate
                            // Once the gain reaches 1, the samples are left untouched.
                            if (gateGain < 1.0f) {
                                for (i in 0 until frameShorts) {
                                    pcm[i] = (pcm[i] * gateGain).toInt().toShort()
                                }
                            }
                        }

                        // Hitung level lokal (mic/VOX) untuk UI
                        onSelfLevel(pcm, frameShorts)
                        updateMicLevel(pcm, frameShorts, 1.0f)

                        if (usingBluetoothMic) {
                            val nowBtProbe = SystemClock.uptimeMillis()
                            // Limits the Bluetooth log line to one every 250 ms.
                            if (nowBtProbe - lastBtProbeAt >= 250L) {
                                lastBtProbeAt = nowBtProbe
                                Log.i(
                                    "BtMicProbe",
                                    "level=${String.format("%.4f", smoothedMicLevel)} " +
                                        "routeType=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) rec.routedDevice?.type else -1}"
                                )
                            }
                        }

                        // Deteksi VOX: hentikan bila level di bawah ambang lebih lama dari voxHangMs
                        if (allowVoxAutoStop && voxEnabled) {
                            val curTimeMs = SystemClock.uptimeMillis()
                            // The off threshold is the on threshold scaled by VOX_CLOSE_RATIO, so
                            // small dips just under voxThreshold do not count as silence.
                            val voxOffThreshold = voxThreshold * AudioCapture.VOX_CLOSE_RATIO
                            if (smoothedMicLevel >= voxOffThreshold) {
                                voxLastVoiceAt = curTimeMs
                            } else if (voxLastVoiceAt != 0L && curTimeMs - voxLastVoiceAt >= voxHangMs) {
                                voxLastVoiceAt = 0L
                                onVoxSilence?.invoke()
                                voxTriggered = true
                            }
                        }

                        // Perbarui packet loss encoder tiap 25 frame
                        val len = try {
                            // The loss setting is checked only every 25 frames, and it is pushed
                            // to the encoder only when it has changed.
                            if (burstFrame % 25 == 0 && appliedLoss != networkProtectionPercent) {
                                appliedLoss = networkProtectionPercent
                                enc.encoderSetPacketLossPerc(appliedLoss)
                            }
                            burstFrame += 1
                            enc.encode(pcm, 0, frameSamples, opusOut, 0, opusOut.size)
                        } catch (e: Exception) {
                            Log.w("AudioCapture", "opus encode error: ${e.message}")
                            // An encode error drops only this frame. If VOX has already triggered,
                            // the loop still exits, and the flush after the loop sends what is
                            // queued.
                            if (voxTriggered) break@outer else continue
                        }

                        if (len > 0) {
                            // Copied because opusOut is reused for every frame.
                            batch.add(opusOut.copyOf(len))
                        }

                        // Setor paket opus lewat onBatch
                        if (batch.size >= AudioCapture.CAPTURE_BATCH_FRAMES || voxTriggered) {
                            if (batch.isNotEmpty()) {
                                // A copy is handed over because batch is cleared and filled again.
                                onBatch(ArrayList(batch))
                                batch.clear()
                            }
                        }

                        if (voxTriggered) break@outer
                    }

                    // Geser sisa sampel ke awal buffer
                    if (off < avail && !voxTriggered) {
                        carryN = avail - off
                        System.arraycopy(carry, off, carry, 0, carryN)
                    } else {
                        carryN = 0
                    }
                }

                // Setor sisa paket yang belum terkirim
                if (batch.isNotEmpty()) {
                    // Sends packets left when capturing stops or VOX ends the loop mid-batch.
                    onBatch(ArrayList(batch))
                    batch.clear()
                }
            } catch (e: Exception) {
                // Best-effort delivery of packets already encoded; any error from onBatch here is
                // ignored so the original failure is handled.
                try { if (batch.isNotEmpty()) onBatch(ArrayList(batch)) } catch (_: Exception) {}
                batch.clear()
                // A cancelled coroutine is no capture failure: the cancel goes on to the caller.
                if (e is CancellationException) throw e
                // A failure is reported only while capture was still meant to run, not after a
                // deliberate stop.
                if (capturing.get()) failCapture("Capture berhenti: ${e.message}", rec)
            }
}
