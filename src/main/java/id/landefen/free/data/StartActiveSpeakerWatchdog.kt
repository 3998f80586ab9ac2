package id.landefen.free.data

import android.os.SystemClock
import kotlinx.coroutines.delay

// Every 2 s, drops the active speaker once no audio has arrived from it for a minute.
internal suspend fun PttManager.startActiveSpeakerWatchdog(speakerId: Int) {
    while (true) {
        delay(2000L)
        if (_activeSpeaker.value != speakerId) return
        val now = SystemClock.uptimeMillis()
        // Keeps polling under a minute of silence; the drop can land up to 2 s late.
        if (now - lastActiveSpeakerAudioAt < 60000L) continue
        _activeSpeaker.value = 0
        cancelAllHeaderJobs()
        return
    }
}
