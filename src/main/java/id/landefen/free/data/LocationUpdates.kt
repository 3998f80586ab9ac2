/*
 * Pushes location 8 seconds after start regardless of state, then every 10 minutes while
 * connected, until the coroutine is cancelled.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.locationUpdates() {
    delay(8000L)
    pushLocationNow(force = true)
    while (true) {
        delay(600000L)
        if (_connState.value == PttConnectionState.CONNECTED) {
            pushLocationNow(force = true)
        }
    }
}
