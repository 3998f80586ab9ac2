package id.landefen.free.data

import android.os.SystemClock
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay

// Clears the remote speaker once no audio has arrived from it for 400 ms, polling at most every 250 ms.
internal suspend fun PttManager.scheduleHeaderRemoteClear(speakerId: Int) {
    while (_activeSpeaker.value == speakerId) {
        val idle = SystemClock.uptimeMillis() - lastActiveSpeakerAudioAt
        if (idle >= 400L) {
            _activeSpeaker.value = 0
            break
        }
        // Waits only until the 400 ms mark, at most 250 ms: idle 100 waits 250, idle 300 waits
        // 100.
        val delayMs = (400L - idle)
            .coerceAtMost(250L)
        delay(delayMs)
    }
    headerRemoteClearJob = null
}
