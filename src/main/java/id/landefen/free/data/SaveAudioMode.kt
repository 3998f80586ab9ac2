/*
 * Persists the audio mode by its wireValue rather than the mode object itself.
 */
package id.landefen.free.data

import id.landefen.free.audio.PttAudioMode

internal fun androidx.datastore.preferences.core.MutablePreferences.saveAudioMode(mode: PttAudioMode) {
    this[UserDataStore.KEY_AUDIO_MODE] = mode.wireValue
}
