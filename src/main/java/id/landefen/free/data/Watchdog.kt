/*
 * Every 5 seconds while the user wants it active, schedules a reconnect for a stuck connect
 * attempt or a silent session, unless one is already running.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.watchdog() {
    if (!userWantsActive) return
    delay(5000L)
    while (true) {
        val reconnectActive = reconnectJob?.isActive == true
        val attemptStartedAt = connectAttemptStartedAt
        // An attempt with a positive start time still connecting after 45 seconds is treated as
        // stuck.
        if (!reconnectActive && attemptStartedAt > 0L && connecting.get() && System.currentTimeMillis() - attemptStartedAt > 45000L) {
            scheduleReconnect("connect-timeout")
        } else if (!reconnectActive) {
            client?.let {
                val stale = it.millisSinceLastMessage() > 75000L
                val inSession = it.isLoggedIn || _connState.value == PttConnectionState.AUTHORIZING || _connState.value == PttConnectionState.CONNECTING
                // Silence over 75 seconds counts only while logged in, authorizing or connecting.
                if (stale && inSession) scheduleReconnect("watchdog-timeout")
            }
        }
        if (!userWantsActive) return
        delay(5000L)
    }
}
