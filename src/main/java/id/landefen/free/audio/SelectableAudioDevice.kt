/*
 * Pairs a key and display label with an optional Android audio device.
 */
package id.landefen.free.audio

import android.media.AudioDeviceInfo

data class SelectableAudioDevice(
    val key: String,
    val label: String,
    val device: AudioDeviceInfo?,
)
