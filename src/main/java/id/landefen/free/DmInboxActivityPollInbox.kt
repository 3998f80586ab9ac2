/*
 * Reloads the inbox on a fixed timer until the polling coroutine is cancelled.
 */
package id.landefen.free

import kotlinx.coroutines.delay

internal suspend fun DmInboxActivity.pollInbox() {
    while (true) {
        delay(8_000L)
        // Skipped while locked, but the loop keeps ticking every 8 seconds.
        if (inboxUnlocked) load(true)
    }
}
