/*
 * Passes the audio-processing toggle straight to the store.
 */
package id.landefen.free.data

suspend fun PttManager.setAudioProcess(enabled: Boolean) {
    store.setAudioProcess(enabled)
}
