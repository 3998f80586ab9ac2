/*
 * Turns a PCM WAV asset into interleaved 16-bit samples at a requested sample rate and channel
 * count. load reads the whole asset and walks its RIFF chunks to find the format and data. It
 * decodes each frame into separate left and right float arrays, then resamples them by linear
 * interpolation with a gain clamped to 0..1. Any failed check or out-of-range read is caught,
 * logged as a warning and returned as null.
 */
package id.landefen.free.audio

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.roundToInt

object PttTonePcm {
    private const val TAG = "PttTonePcm"

    /**
     * Membaca WAV intro PTT dan menormalisasi sample rate serta jumlah channel
     * secara linear ke sample rate/channel target.
     * Dukung mono/stereo 8-bit dan 16-bit PCM tanpa dependency codec tambahan.
     */
    fun load(
        context: Context,
        file: String,
        targetSampleRate: Int,
        targetChannels: Int,
        volume: Float,
    ): ShortArray? = runCatching {
        val bytes = context.assets.open(file).use { input -> input.readBytes() }
        // Files shorter than 44 bytes, or missing the RIFF and WAVE tags, fail here and end as
        // null.
        require(bytes.size >= 44 && ascii(bytes, 0, 4) == "RIFF" && ascii(bytes, 8, 4) == "WAVE")

        var offset = 12
        var formatCode = 0
        var sourceChannels = 0
        var sourceRate = 0
        var sourceBits = 0
        var dataOffset = -1
        var dataSize = 0
        while (offset + 8 <= bytes.size) {
            val id = ascii(bytes, offset, 4)
            // A size that reads as negative becomes 0, so the cursor still moves forward.
            val size = leInt(bytes, offset + 4).coerceAtLeast(0)
            val body = offset + 8
            // A chunk whose body runs past the end of the file stops the scan, but chunks already
            // found still count.
            if (body + size > bytes.size) break
            if (id == "fmt " && size >= 16) {
                formatCode = leShort(bytes, body)
                sourceChannels = leShort(bytes, body + 2)
                sourceRate = leInt(bytes, body + 4)
                sourceBits = leShort(bytes, body + 14)
            } else if (id == "data") {
                dataOffset = body
                dataSize = size
            }
            // Odd-sized chunks carry one pad byte, so a 9-byte chunk moves the cursor 18 bytes
            // past where its header started.
            offset = body + size + (size and 1)
        }

        // Only uncompressed PCM with format code 1, mono or stereo, at 8 or 16 bits, gets past
        // this check.
        require(formatCode == 1 && sourceChannels in 1..2 && sourceRate > 0 && sourceBits in setOf(8, 16))
        require(dataOffset >= 0 && dataSize > 0)

        val bytesPerSample = sourceBits / 8
        val frameBytes = sourceChannels * bytesPerSample
        // Leftover bytes that do not fill a whole frame are dropped, so 1001 bytes of 16-bit
        // stereo give 250 frames.
        val frameCount = dataSize / frameBytes
        require(frameCount > 0)

        val leftSource = FloatArray(frameCount)
        val rightSource = FloatArray(frameCount)
        var cursor = dataOffset
        repeat(frameCount) { frame ->
            repeat(sourceChannels) { channel ->
                val value = if (sourceBits == 16) {
                    // The low byte is masked and the high byte keeps its sign. toShort then yields
                    // a signed value, which is scaled to the range -1 up to just under 1.
                    val raw = (bytes[cursor].toInt() and 0xFF) or (bytes[cursor + 1].toInt() shl 8)
                    cursor += 2
                    raw.toShort() / 32768f
                } else {
                    // 8-bit samples are unsigned and centered at 128.
                    val raw = bytes[cursor].toInt() and 0xFF
                    cursor += 1
                    (raw - 128) / 128f
                }
                if (channel == 0) leftSource[frame] = value else rightSource[frame] = value
            }
        }

        // The output length keeps the duration, so 11025 frames at 22050 Hz resampled to 48000 Hz
        // give 24000 frames.
        val outputFrames = ((targetSampleRate.toDouble() * frameCount / sourceRate).roundToInt())
            .coerceAtLeast(1)
        val output = ShortArray(outputFrames * targetChannels)
        val clampedGain = volume.coerceIn(0f, 1f)

        fun sampleAt(sourcePosition: Double, source: FloatArray): Float {
            // Indices are clamped, so any position past the last frame reuses the last sample.
            val floor = floor(sourcePosition).toInt().coerceIn(0, frameCount - 1)
            val ceil = (floor + 1).coerceAtMost(frameCount - 1)
            val fraction = (sourcePosition - floor).toFloat()
            return source[floor] * (1f - fraction) + source[ceil] * fraction
        }

        for (outputFrame in 0 until outputFrames) {
            // Maps each output frame to a source position. At 22050 to 48000 Hz, output frame 1
            // sits at 0.459375, which blends source frames 0 and 1.
            val position = outputFrame.toDouble() * sourceRate / targetSampleRate
            val left = sampleAt(position, leftSource)
            val right = if (sourceChannels == 2) sampleAt(position, rightSource) else left
            if (targetChannels == 1) {
                // For a mono source right equals left, so the average leaves the value unchanged.
                // The result is clamped to the Short range.
                val mono = ((left + right) * 0.5f * clampedGain).times(32767f)
                    .roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                output[outputFrame] = mono.toShort()
            } else {
                output[outputFrame * 2] = (left * clampedGain * 32767f).roundToInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                output[outputFrame * 2 + 1] = (right * clampedGain * 32767f).roundToInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        output
    }.onFailure { error ->
        Log.w(TAG, "Gagal membaca intro ${file}: ${error.message}")
    }.getOrNull()

    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String =
        String(bytes, offset, length, Charsets.US_ASCII)

    private fun leShort(bytes: ByteArray, offset: Int): Int =
        (ByteBuffer.wrap(bytes, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF)

    private fun leInt(bytes: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
}
