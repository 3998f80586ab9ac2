package id.landefen.free.data

import kotlinx.coroutines.delay

/**
 * Waits 140 ms; cancelling the caller's coroutine cancels the wait.
 */
internal suspend fun beginDmVoiceRecordingDelay() {
    // Short pause before the voice note recording starts.
    delay(140)
}
