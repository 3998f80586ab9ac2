package id.landefen.free.audio

import android.media.AudioRecord
import android.media.audiofx.AudioEffect

/**
 * Loop baca mic untuk monitor level. Setelah berhenti, effect mic dilepas lalu
 * [rec] di-stop()/release(); [AudioCapture.levelRecord] dikosongkan bila masih
 * menunjuk [rec].
 */
internal fun runLevelMonitor(
    capture: AudioCapture,
    frameSamples: Int,
    rec: AudioRecord,
    effects: List<AudioEffect>,
) {
    try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO) } catch (_: Exception) {}
    val pcm = ShortArray(frameSamples)
    try {
        while (capture.levelMonitoring.get()) {
            var read = 0
            // Refills the same frame across short reads and rechecks the flag each pass, so a stop
            // request is seen without waiting for a full frame.
            while (read < frameSamples && capture.levelMonitoring.get()) {
                val n = rec.read(pcm, read, frameSamples - read)
                // A zero or negative return (an error code) ends this fill, and the partial frame
                // is dropped.
                if (n <= 0) break
                read += n
            }
            // Only complete frames feed the level meter, so the value always covers exactly
            // frameSamples samples.
            if (read >= frameSamples) capture.updateMicLevel(pcm, frameSamples, capture.captureGain)
        }
    } catch (_: Exception) {
    } finally {
        // Effects attached to the record are released before the record itself is stopped and
        // released.
        capture.releaseMicEffects(effects)
        try { rec.stop() } catch (_: Exception) {}
        try { rec.release() } catch (_: Exception) {}
        // The identity check keeps a newer record, started after this one, from being cleared.
        if (capture.levelRecord === rec) capture.levelRecord = null
    }
}

/**
 * Loop baca mic untuk VOX monitor. VOX terpicu setelah 5 frame berturut-turut
 * di atas ambang selama output tidak aktif; monitoring lalu dihentikan dan
 * [AudioCapture.onVoxVoiceStart] dipanggil. Setelah berhenti, effect mic dilepas
 * lalu [rec] di-stop()/release().
 */
internal fun runVoxMonitor(
    capture: AudioCapture,
    frameSamples: Int,
    rec: AudioRecord,
    effects: List<AudioEffect>,
) {
    try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO) } catch (_: Exception) {}
    val pcm = ShortArray(frameSamples)
    try {
        var aboveCount = 0
        while (capture.voxMonitoring.get()) {
            var read = 0
            while (read < frameSamples && capture.voxMonitoring.get()) {
                val n = rec.read(pcm, read, frameSamples - read)
                if (n <= 0) break
                read += n
            }
            if (read >= frameSamples) {
                capture.updateMicLevel(pcm, frameSamples, capture.captureGain)
                // Beri tahu UI level VOX saat ini selama di atas ambang.
                if (capture.smoothedMicLevel >= capture.voxThreshold && !capture.isOutputActive()) {
                    // A failing UI callback is swallowed so it cannot end the VOX loop.
                    try {
                        capture.onVoxDetecting?.invoke(
                            capture.smoothedMicLevel,
                            capture.voxThreshold,
                        )
                    } catch (_: Exception) {}
                    // The count resets on any frame below threshold or while output is active, so
                    // it only reaches 5 on consecutive frames.
                    if (++aboveCount >= AudioCapture.VOX_ATTACK_FRAMES) { // 5 frame berturut-turut di atas ambang sebelum bicara.
                        // The flag is cleared before the callback runs, so a callback that
                        // restarts monitoring is not overwritten afterwards.
                        val cb = capture.onVoxVoiceStart; capture.voxMonitoring.set(false)
                        cb?.invoke(); break
                    }
                } else aboveCount = 0
            }
        }
    } catch (_: Exception) {
    } finally {
        capture.releaseMicEffects(effects)
        try { rec.stop() } catch (_: Exception) {}
        try { rec.release() } catch (_: Exception) {}
        if (capture.voxRecord === rec) capture.voxRecord = null
    }
}
