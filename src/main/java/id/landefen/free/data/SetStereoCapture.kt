/*
 * Passes the stereo-capture toggle straight to the store.
 */
package id.landefen.free.data

suspend fun PttManager.setStereoCapture(enabled: Boolean) {
    store.setStereoCapture(enabled)
}
