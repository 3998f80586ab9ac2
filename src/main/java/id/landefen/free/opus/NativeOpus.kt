package id.landefen.free.opus

class NativeOpus {

    /**
     * Zero means no native state, either because allocation failed or close() already ran.
     */
    private var handle: Long = 0

    init {
        // The library must be loaded before nativeCreate can link.
        OpusNativeLib.ensureLoaded()
        handle = nativeCreate()
        // A zero handle aborts construction, so every constructed instance starts valid.
        if (handle == 0L) throw IllegalArgumentException("opus alloc gagal")
    }

    val isValid: Boolean get() = handle != 0L

    fun encoderInit(sampleRate: Int, channels: Int, application: Int): Int {
        // After close(), these wrappers return -1 without calling native code; other results come
        // straight from native.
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
     * Does not clear the handle; close() is still needed to free native state.
     */
    fun encoderRelease() {
        if (handle != 0L) nativeEncoderRelease(handle)
    }

    fun decoderInit(sampleRate: Int, channels: Int): Int {
        if (handle == 0L) return -1
        return nativeDecoderInit(handle, sampleRate, channels)
    }

    /**
     * data is nullable and passed through as is, together with decodeFec.
     */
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
     * Safe to call repeatedly: zeroing the handle prevents a second destroy, and later calls
     * return -1.
     */
    fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0
        }
    }

    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeEncoderInit(handle: Long, sampleRate: Int, channels: Int, application: Int): Int
    private external fun nativeEncoderSetBitrate(handle: Long, bps: Int): Int
    private external fun nativeEncoderSetComplexity(handle: Long, complexity: Int): Int
    private external fun nativeEncoderSetSignal(handle: Long, signal: Int): Int
    private external fun nativeEncoderSetForceChannels(handle: Long, channels: Int): Int
    private external fun nativeEncoderSetDtx(handle: Long, dtx: Int): Int
    private external fun nativeEncoderSetInbandFec(handle: Long, fec: Int): Int
    private external fun nativeEncoderSetPacketLossPerc(handle: Long, perc: Int): Int
    private external fun nativeEncode(
        handle: Long,
        pcm: ShortArray,
        pcmOffset: Int,
        frameSamples: Int,
        out: ByteArray,
        outOffset: Int,
        maxBytes: Int
    ): Int
    private external fun nativeEncoderRelease(handle: Long)
    private external fun nativeDecoderInit(handle: Long, sampleRate: Int, channels: Int): Int
    private external fun nativeDecode(
        handle: Long,
        data: ByteArray?,
        dataOffset: Int,
        len: Int,
        out: ShortArray,
        outOffset: Int,
        frameSamples: Int,
        decodeFec: Boolean
    ): Int
    private external fun nativeDecoderRelease(handle: Long)
}
