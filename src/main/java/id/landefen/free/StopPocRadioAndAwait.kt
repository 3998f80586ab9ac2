/*
 * Stops the PTT service through a suspending call and always returns true.
 */
package id.landefen.free

import id.landefen.free.data.PttService

suspend fun MainActivity.stopPocRadioAndAwait(): Boolean {
    PttService.stopAndAwait(this)
    return true
}
