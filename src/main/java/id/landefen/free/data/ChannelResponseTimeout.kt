/*
 * Waits 8 seconds, then abandons an unanswered channel switch and schedules a reconnect.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.channelResponseTimeout() {
    delay(8000L)
    // Acts only while connected; in any other state nothing is changed.
    if (_connState.value == PttConnectionState.CONNECTED) {
        pendingNavDir = 0
        _scanning.value = false
        revertToCurrentChannel()
        _toast.value = "Pindah channel tidak direspons, menyambung ulang..."
        scheduleReconnect("channel-response-timeout")
    }
}
