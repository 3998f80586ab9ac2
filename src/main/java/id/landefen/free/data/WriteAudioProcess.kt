/*
 * Stores the audio-process switch into a preferences edit.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeAudioProcess(enabled: Boolean) {
    this[UserDataStore.KEY_AUDIO_PROCESS] = enabled
}
