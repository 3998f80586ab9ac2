/*
 * Forwards the audio-quality flag to the store and suspends until the store call returns.
 */
package id.landefen.free.data

suspend fun PttManager.setAudioQualityHigh(high: Boolean) { store.setAudioQualityHigh(high) }
