/*
 * Two device tiers; OpusFormat maps each to codec, buffering and jitter settings.
 */
package id.landefen.free.opus

enum class DeviceAudioTier {
    CONSERVATIVE,
    HIGH_QUALITY
}
