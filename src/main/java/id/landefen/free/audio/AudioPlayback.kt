package id.landefen.free.audio

/** Ukuran jendela reorder urutan audio, dalam frame. */
const val AUDIO_SEQUENCE_REORDER_WINDOW_FRAMES: Int = 64

/** Jarak maju dari [from] ke [to] dalam ruang urutan 16-bit. */
fun audioForwardSequenceDistance(from: Int, to: Int): Int =
    (to - from) and 0xFFFF
