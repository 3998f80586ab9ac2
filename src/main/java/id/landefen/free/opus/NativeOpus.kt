/*
 * Runs Opus through Concentus behind an integer handle, with libopus-style return codes.
 * Construction registers an empty Codec in a map shared by all instances. encoderInit or
 * decoderInit must run before the matching setters, encode or decode; otherwise those return
 * OPUS_BAD_ARG (-1). Public methods check the handle and forward to private native* functions,
 * which look up the Codec, turn OpusFormat codes into Concentus enums and turn exceptions into
 * negative codes. After close, the methods return -1 or do nothing, and isValid is false.
 */
package id.landefen.free.opus

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The native library "rakomopus" can't be had here, so the native* calls below are
 * backed by Concentus (io.github.jaredmdobson:concentus), a pure-Java Opus codec. A handle names one
 * Concentus encoder/decoder pair; settings, encode, decode, FEC decode and loss concealment map 1:1.
 */
class NativeOpus {

    /**
     * Key into the shared codecs map; 0 marks a closed instance, and issued handles start at 1.
     */
    private var handle: Long = 0

    init {
        OpusNativeLib.ensureLoaded()
        handle = nativeCreate()
        if (handle == 0L) throw IllegalArgumentException("opus alloc gagal")
    }

    val isValid: Boolean get() = handle != 0L

    fun encoderInit(sampleRate: Int, channels: Int, application: Int): Int {
        // Each wrapper returns -1 once close has zeroed the handle, without touching the map.
        if (handle == 0L) return -1
        return nativeEncoderInit(handle, sampleRate, channels, application)
    }

    fun encoderSetBitrate(bps: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetBitrate(handle, bps)
    }

    fun encoderSetComplexity(complexity: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetComplexity(handle, complexity)
    }

    fun encoderSetSignal(signal: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetSignal(handle, signal)
    }

    fun encoderSetForceChannels(channels: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetForceChannels(handle, channels)
    }

    fun encoderSetDtx(dtx: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetDtx(handle, dtx)
    }

    fun encoderSetInbandFec(fec: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetInbandFec(handle, fec)
    }

    fun encoderSetPacketLossPerc(perc: Int): Int {
        if (handle == 0L) return -1
        return nativeEncoderSetPacketLossPerc(handle, perc)
    }

    fun encode(
        pcm: ShortArray,
        pcmOffset: Int,
        frameSamples: Int,
        out: ByteArray,
        outOffset: Int,
        maxBytes: Int
    ): Int {
        if (handle == 0L) return -1
        return nativeEncode(handle, pcm, pcmOffset, frameSamples, out, outOffset, maxBytes)
    }

    /**
     * Drops only the encoder and keeps the handle valid, so encoderInit can build a new one; until
     * then, setters and encode return OPUS_BAD_ARG.
     */
    fun encoderRelease() {
        if (handle != 0L) nativeEncoderRelease(handle)
    }

    fun decoderInit(sampleRate: Int, channels: Int): Int {
        if (handle == 0L) return -1
        return nativeDecoderInit(handle, sampleRate, channels)
    }

    fun decode(
        data: ByteArray?,
        dataOffset: Int,
        len: Int,
        out: ShortArray,
        outOffset: Int,
        frameSamples: Int,
        decodeFec: Boolean = false
    ): Int {
        if (handle == 0L) return -1
        return nativeDecode(handle, data, dataOffset, len, out, outOffset, frameSamples, decodeFec)
    }

    fun decoderRelease() {
        if (handle != 0L) nativeDecoderRelease(handle)
    }

    /**
     * Removing the Codec releases both encoder and decoder; a second call does nothing because the
     * handle is already 0.
     */
    fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0
        }
    }

    private fun codec(handle: Long): Codec? = codecs[handle]

    /**
     * Takes the next value from the shared atomic counter and registers an empty Codec under it,
     * so instances created on different threads get distinct handles.
     */
    private fun nativeCreate(): Long = nextHandle.getAndIncrement().also { codecs[it] = Codec() }
    private fun nativeDestroy(handle: Long) { codecs.remove(handle) }
    private fun nativeEncoderInit(handle: Long, sampleRate: Int, channels: Int, application: Int): Int {
        // Unknown application codes are rejected before the Codec lookup, so application 0 returns
        // OPUS_BAD_ARG even on a valid handle.
        val app = when (application) {
            OpusFormat.APPLICATION_VOIP -> OpusApplication.OPUS_APPLICATION_VOIP
            OpusFormat.APPLICATION_AUDIO -> OpusApplication.OPUS_APPLICATION_AUDIO
            else -> return OPUS_BAD_ARG
        }
        val c = codec(handle) ?: return OPUS_BAD_ARG
        // If Concentus rejects the sample rate or channel count, the return inside catch skips the
        // assignment and keeps any earlier encoder; a successful call replaces it along with its
        // state.
        c.encoder = try { OpusEncoder(sampleRate, channels, app) } catch (e: Exception) { return OPUS_BAD_ARG }
        return OPUS_OK
    }
    private fun nativeEncoderSetBitrate(handle: Long, bps: Int): Int = encoderCtl(handle) { it.bitrate = bps }
    private fun nativeEncoderSetComplexity(handle: Long, complexity: Int): Int =
        encoderCtl(handle) { it.complexity = complexity }
    private fun nativeEncoderSetSignal(handle: Long, signal: Int): Int = encoderCtl(handle) {
        // An unlisted signal code throws IllegalArgumentException, which encoderCtl turns into
        // OPUS_BAD_ARG, leaving the previous signal type set.
        it.signalType = when (signal) {
            OpusFormat.SIGNAL_VOICE -> OpusSignal.OPUS_SIGNAL_VOICE
            OpusFormat.SIGNAL_MUSIC -> OpusSignal.OPUS_SIGNAL_MUSIC
            OpusFormat.SIGNAL_AUTO -> OpusSignal.OPUS_SIGNAL_AUTO
            else -> throw IllegalArgumentException("signal $signal")
        }
    }
    private fun nativeEncoderSetForceChannels(handle: Long, channels: Int): Int =
        encoderCtl(handle) { it.forceChannels = channels }
    /**
     * flag accepts only 0 or 1, so dtx 2 returns OPUS_BAD_ARG without changing the encoder.
     */
    private fun nativeEncoderSetDtx(handle: Long, dtx: Int): Int = encoderCtl(handle) { it.useDTX = flag(dtx) }
    private fun nativeEncoderSetInbandFec(handle: Long, fec: Int): Int =
        encoderCtl(handle) { it.useInbandFEC = flag(fec) }
    private fun nativeEncoderSetPacketLossPerc(handle: Long, perc: Int): Int =
        encoderCtl(handle) { it.packetLossPercent = perc }
    private fun nativeEncode(
        handle: Long,
        pcm: ShortArray,
        pcmOffset: Int,
        frameSamples: Int,
        out: ByteArray,
        outOffset: Int,
        maxBytes: Int
    ): Int {
        val enc = codec(handle)?.encoder ?: return OPUS_BAD_ARG
        return try {
            // On success, the result is the packet length written from out[outOffset]; any
            // exception becomes OPUS_INTERNAL_ERROR, so failures always come back as negative
            // codes.
            enc.encode(pcm, pcmOffset, frameSamples, out, outOffset, maxBytes)
        } catch (e: Exception) {
            OPUS_INTERNAL_ERROR
        }
    }
    private fun nativeEncoderRelease(handle: Long) { codec(handle)?.encoder = null }
    private fun nativeDecoderInit(handle: Long, sampleRate: Int, channels: Int): Int {
        val c = codec(handle) ?: return OPUS_BAD_ARG
        c.decoder = try { OpusDecoder(sampleRate, channels) } catch (e: Exception) { return OPUS_BAD_ARG }
        return OPUS_OK
    }
    /** A null [data] (or [len] 0) asks for packet-loss concealment, as in libopus. */
    private fun nativeDecode(
        handle: Long,
        data: ByteArray?,
        dataOffset: Int,
        len: Int,
        out: ShortArray,
        outOffset: Int,
        frameSamples: Int,
        decodeFec: Boolean
    ): Int {
        val dec = codec(handle)?.decoder ?: return OPUS_BAD_ARG
        return try {
            // Mapping a zero length to null sends an empty packet into concealment instead of
            // parsing; decodeFec asks, as in libopus, for the lost previous frame rebuilt from
            // this packet's in-band FEC data.
            dec.decode(if (len > 0) data else null, dataOffset, len, out, outOffset, frameSamples, decodeFec)
        } catch (e: Exception) {
            // Any decoder exception, whether from corrupt input or bad offsets, is reported as
            // OPUS_INVALID_PACKET.
            OPUS_INVALID_PACKET
        }
    }
    private fun nativeDecoderRelease(handle: Long) { codec(handle)?.decoder = null }

    private class Codec {
        @Volatile var encoder: OpusEncoder? = null
        @Volatile var decoder: OpusDecoder? = null
    }

    private companion object {
        // libopus return codes.
        const val OPUS_OK = 0
        const val OPUS_BAD_ARG = -1
        const val OPUS_INTERNAL_ERROR = -3
        const val OPUS_INVALID_PACKET = -4

        val codecs = ConcurrentHashMap<Long, Codec>()
        val nextHandle = AtomicLong(1)

        /**
         * Maps a 0/1 switch to Boolean; any other value throws IllegalArgumentException for
         * encoderCtl to catch.
         */
        fun flag(value: Int): Boolean = when (value) {
            0 -> false
            1 -> true
            else -> throw IllegalArgumentException("flag $value")
        }

        /** Applies one encoder setting; like opus_encoder_ctl, a value out of range gives OPUS_BAD_ARG. */
        inline fun encoderCtl(handle: Long, set: (OpusEncoder) -> Unit): Int {
            val enc = codecs[handle]?.encoder ?: return OPUS_BAD_ARG
            // Only IllegalArgumentException is mapped to OPUS_BAD_ARG; any other exception from a
            // setter reaches the caller.
            return try { set(enc); OPUS_OK } catch (e: IllegalArgumentException) { OPUS_BAD_ARG }
        }
    }
}
