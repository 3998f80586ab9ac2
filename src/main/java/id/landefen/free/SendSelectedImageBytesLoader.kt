/*
 * Reads a prepared image into memory, or returns null when it can't be used.
 */
package id.landefen.free

import id.landefen.free.dm.DmImageProcessor

class SendSelectedImageBytesLoader(
    private val prepared: DmImageProcessor.PreparedImage
) {
    suspend operator fun invoke(): ByteArray? {
        val file = prepared.file
        // Only regular files from 1 byte up to 10 MiB pass.
        if (!file.isFile || file.length() !in 1L..10L * 1024L * 1024L) return null
        // Read errors also give null.
        return runCatching { file.readBytes() }.getOrNull()
    }
}
