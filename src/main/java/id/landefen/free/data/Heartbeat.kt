/*
 * Sends a heartbeat after 800 ms, then every 10 seconds, refreshing transport status; a failed
 * send or null client schedules a reconnect and ends the loop.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.heartbeatLoop() {
    delay(800L)
    if (client?.heartbeat() != true) {
        scheduleReconnect("heartbeat-send-failed")
        return
    }
    updateTransportStatus()
    delay(10000L)
    while (client?.heartbeat() == true) {
        updateTransportStatus()
        pollInflightLatency()
        delay(10000L)
    }
    scheduleReconnect("heartbeat-send-failed")
}
