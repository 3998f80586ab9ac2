package id.landefen.free.audio

/**
 * Mode audio PTT. Saat ini hanya satu mode: Clear Stereo.
 * [fromWire] mengembalikan [CLEAR_STEREO] untuk nilai yang tidak dikenal.
 */
enum class PttAudioMode(val wireValue: String, val label: String) {
    CLEAR_STEREO("clear_stereo", "Clear Stereo");

    companion object {
        /**
         * Null or unrecognised wire values map to CLEAR_STEREO instead of failing.
         */
        fun fromWire(value: String?): PttAudioMode =
            entries.firstOrNull { it.wireValue == value } ?: CLEAR_STEREO
    }
}
