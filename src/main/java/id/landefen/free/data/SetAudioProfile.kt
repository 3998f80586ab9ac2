/*
 * Persists the manager's current audioProfile value, so set audioProfile before calling this.
 */
package id.landefen.free.data

suspend fun PttManager.setAudioProfile() {
    store.setAudioProfile(audioProfile)
}
