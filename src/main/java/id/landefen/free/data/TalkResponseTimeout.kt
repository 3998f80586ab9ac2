/*
 * If talk is still requested but ungranted after 5 seconds while connected, shows a toast and
 * schedules a reconnect.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.talkResponseTimeout() {
    delay(5000L)
    if (talkRequested && !talkGranted && _connState.value == PttConnectionState.CONNECTED) {
        _toast.value = "Server tidak merespons PTT, menyambung ulang..."
        scheduleReconnect("talk-response-timeout")
    }
}
