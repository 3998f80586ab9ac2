/*
 * Reads a voice-note file into memory for upload, or returns null.
 */
package id.landefen.free

import java.io.File

class UploadVoiceNoteBytesLoader(
    private val file: File
) {
    suspend operator fun invoke(): ByteArray? {
        // Files must be 1 byte to 8 MiB; read errors also give null.
        if (!file.exists() || file.length() <= 0L || file.length() > 8L * 1024L * 1024L) return null
        return runCatching { file.readBytes() }.getOrNull()
    }
}
