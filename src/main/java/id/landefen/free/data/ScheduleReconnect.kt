/*
 * Waits out the delay, then reopens the active channel, but only while the user still wants a
 * connection.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.scheduleReconnect(delayMs: Long) {
    delay(delayMs)
    if (!userWantsActive) return
    // The transport candidate rotates only after an unauthenticated attempt made while
    // direct-socket fallback is off.
    if (!lastAttemptAuthed && !isDirectSocketFallbackActive()) {
        rotateTransportCandidate()
    }
    openConnection(activeChannel)
}
