package id.landefen.free.data

import kotlinx.coroutines.delay

suspend fun PttManager.scanChannel() {
    // Tahan status scan 1,5 detik lalu matikan.
    delay(1500)
    // If the coroutine is cancelled during the delay, this line is skipped and the scan flag stays
    // set.
    PttManager._scanning.value = false
}
