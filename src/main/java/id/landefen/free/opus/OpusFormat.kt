/*
 * Holds shared Opus settings: the 48 kHz rate, frame size, packet cap, and the application and
 * signal codes that NativeOpus translates, plus bitrates and complexities. Each *For function maps
 * a DeviceAudioTier to a value and defaults to activeTier, so changing that field changes every
 * later lookup that omits the argument.
 */
package id.landefen.free.opus

object OpusFormat {

    const val SAMPLE_RATE = 48000
    /**
     * At 48000 Hz, 960 samples per channel make a 20 ms frame.
     */
    const val FRAME_SAMPLES = 960
    const val MAX_FRAME_BYTES = 1500

    const val APPLICATION_VOIP = 2048
    const val APPLICATION_AUDIO = 2049

    const val SIGNAL_AUTO = -1000
    const val SIGNAL_VOICE = 3001
    const val SIGNAL_MUSIC = 3002

    const val BITRATE_MUSIC_MONO = 64000
    const val BITRATE_MUSIC_STEREO = 96000
    const val BITRATE_MONO = 40000
    const val BITRATE_STEREO = 40000
    const val BITRATE_HIGH = 48000

    const val COMPLEXITY_CONSERVATIVE = 8
    const val COMPLEXITY_HIGH = 10

    const val BITRATE_CONSERVATIVE = 40000

    const val DECODER_CHANNELS = 2

    /**
     * Volatile, so a tier set on one thread is seen by lookups on others.
     */
    @Volatile
    var activeTier: DeviceAudioTier = DeviceAudioTier.CONSERVATIVE

    fun complexityFor(tier: DeviceAudioTier = activeTier): Int =
        when (tier) {
            DeviceAudioTier.CONSERVATIVE -> COMPLEXITY_CONSERVATIVE
            DeviceAudioTier.HIGH_QUALITY -> COMPLEXITY_HIGH
        }

    fun bitrateVoipFor(tier: DeviceAudioTier = activeTier): Int =
        when (tier) {
            DeviceAudioTier.CONSERVATIVE -> BITRATE_CONSERVATIVE
            DeviceAudioTier.HIGH_QUALITY -> BITRATE_HIGH
        }

    fun clipThresholdFor(tier: DeviceAudioTier = activeTier): Float =
        when (tier) {
            // The conservative tier clips lower, at 24000 against 29000; both lie inside the
            // signed 16-bit sample range.
            DeviceAudioTier.CONSERVATIVE -> 24000f
            DeviceAudioTier.HIGH_QUALITY -> 29000f
        }

    fun bufferMultiplierFor(tier: DeviceAudioTier = activeTier): Int =
        when (tier) {
            DeviceAudioTier.CONSERVATIVE -> 4
            DeviceAudioTier.HIGH_QUALITY -> 2
        }

    fun jitterMinFor(tier: DeviceAudioTier = activeTier): Int =
        when (tier) {
            DeviceAudioTier.CONSERVATIVE -> 4
            DeviceAudioTier.HIGH_QUALITY -> 2
        }
}
