/*
 * Publishes elapsed talk time about every 200 ms until transmission ends or talk is no longer
 * requested.
 */
package id.landefen.free.data

import android.os.SystemClock

import kotlinx.coroutines.delay

internal suspend fun PttManager.talkClock(startedAt: Long) {
    while (_transmitActive.value && talkRequested) {
        _talkElapsedMs.value = SystemClock.elapsedRealtime() - startedAt
        delay(200L)
    }
}
