package id.landefen.free.data

import android.os.SystemClock

import kotlinx.coroutines.delay

internal suspend fun PttManager.headerDisplaySafety(speakerId: Int) {
    delay(1000L)
    while (_activeSpeaker.value == speakerId) {
        // Speaker is cleared only after 3 s without audio, rechecked every second while the same
        // speaker stays active.
        val audioQuiet = SystemClock.uptimeMillis() - lastActiveSpeakerAudioAt >= 3000L
        if (!audioQuiet) {
            delay(1000L)
            continue
        }
        // No audio from this speaker for a while: clear the header display.
        _activeSpeaker.value = 0
        cancelActiveSpeakerWatchdog(speakerId)
        break
    }
    headerDisplaySafetyJob = null
}
