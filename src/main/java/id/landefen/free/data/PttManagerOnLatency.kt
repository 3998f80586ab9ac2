/*
 * Resets the latency spike reading to zero after two seconds.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

internal suspend fun PttManager.resetLatencySpike() {
    delay(2000)
    _latencySpikeMs.value = 0
}
