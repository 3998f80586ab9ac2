/*
 * Recovers from an authentication failure by stopping any talk and marking the link CONNECTING,
 * then aborting the client, waiting and possibly reconnecting.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.onAuthFailedRecovery() {
    cancelPendingTalkStart()
    talkRequested = false
    if (transmitting) {
        transmitting = false
        audio.stopCapture()
    }
    setTransmitActive(false)
    _connState.value = PttConnectionState.CONNECTING
    client?.abortForReconnect()
    connecting.set(false)
    // Wait authFailRecoveryAttempt seconds before reconnecting.
    delay(authFailRecoveryAttempt * 1000L)
    // Reconnects only if the user still wants to be active once the delay ends.
    if (userWantsActive) {
        openConnection(activeChannel)
    }
}
