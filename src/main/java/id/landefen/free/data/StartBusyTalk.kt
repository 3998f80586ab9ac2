/*
 * After 2 s, if the channel is still busy, ends busy talk and signals that transmit stopped.
 */
package id.landefen.free.data

import kotlinx.coroutines.delay

suspend fun PttManager.startBusyTalk() {
    delay(2000L)
    if (_channelBusy.value) {
        clearBusyTalk(false)
        signalTransmitStopped()
    }
}
