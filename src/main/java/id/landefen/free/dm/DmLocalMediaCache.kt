/*
 * Keeps the DM image and voice cache folders under a byte limit by deleting their oldest files
 * first. trimAsync marks the given files as protected for a grace period in a shared map, then
 * runs trim on a background IO coroutine. trim combines those unexpired entries with its own
 * protected files and skips any file that is protected or was modified within the grace window.
 * Deletion stops once the total is at or below the limit.
 */
package id.landefen.free.dm

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DmLocalMediaCache {
    /**
     * 64 MiB, which is 67,108,864 bytes.
     */
    private const val MAX_LOCAL_MEDIA_BYTES = 64L * 1024L * 1024L
    private const val ACTIVE_GRACE_MS = 3 * 60_000L
    private val managedDirectories = arrayOf("dm-images", "dm-voice")
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a canonical path to the time its protection expires. The map is shared across calls and
     * coroutines.
     */
    private val protectedUntil = ConcurrentHashMap<String, Long>()

    fun trimAsync(cacheDir: File, protectedFiles: Collection<File> = emptyList()) {
        val now = System.currentTimeMillis()
        protectedFiles.forEach { file ->
            file.canonicalPathOrNull()?.let { path ->
                protectedUntil[path] = now + ACTIVE_GRACE_MS
            }
        }
        // now is read once before launching, so the expiry times and the grace check use the same
        // clock value.
        cleanupScope.launch { trim(cacheDir, protectedFiles, now) }
    }

    internal fun trim(
        cacheDir: File,
        protectedFiles: Collection<File> = emptyList(),
        now: Long = System.currentTimeMillis(),
    ) {
        val root = runCatching { cacheDir.canonicalFile }.getOrNull() ?: return
        val protectedPaths = protectedFiles.mapNotNullTo(mutableSetOf()) { it.canonicalPathOrNull() }
        // Expired entries are removed only here, during a trim.
        protectedUntil.entries.removeIf { (_, expiresAt) -> expiresAt <= now }
        protectedPaths += protectedUntil.keys
        val files = managedDirectories
            .asSequence()
            .map { File(root, it) }
            .filter { it.isDirectory }
            .flatMap { directory -> directory.listFiles()?.asSequence() ?: emptySequence() }
            .filter { it.isFile }
            .toList()

        // Negative lengths count as zero. For example, 70 MiB of files means at least 6 MiB must
        // be deleted.
        var totalBytes = files.sumOf { it.length().coerceAtLeast(0L) }
        if (totalBytes <= MAX_LOCAL_MEDIA_BYTES) return

        // Delete oldest files first, skipping protected or recently written ones.
        files
            .sortedBy { it.lastModified() }
            .forEach { file ->
                if (totalBytes <= MAX_LOCAL_MEDIA_BYTES) return
                // A file whose path cannot be resolved is kept.
                val path = file.canonicalPathOrNull() ?: return@forEach
                // With now = 1,000,000, a file modified at 850,000 is at or after 820,000, so it
                // is kept.
                val justCached = file.lastModified() >= now - ACTIVE_GRACE_MS
                val active = path in protectedPaths || justCached
                if (!active) {
                    val size = file.length().coerceAtLeast(0L)
                    // The total goes down only when the delete succeeds.
                    if (file.delete()) {
                        totalBytes -= size
                    }
                }
            }
    }

    private fun File.canonicalPathOrNull(): String? = runCatching { canonicalPath }.getOrNull()
}
