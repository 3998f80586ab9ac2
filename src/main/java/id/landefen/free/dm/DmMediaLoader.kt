/*
 * Stores downloaded DM media as files in a "dm-media" folder and keeps an in-memory map from media
 * id to file. load checks the map, then the disk, then starts one shared background download per
 * id, writes the bytes through a ".part" file, records the file and trims the folder by oldest
 * modification time. cachedFile and invalidate probe every known extension in the last directory
 * recorded, so they find files on disk only after load or putFile has set that directory. Every
 * public method first rejects ids that do not match the allowed pattern.
 */
package id.landefen.free.dm

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-level cache for DM media tied to the server-provided media id.
 */
object DmMediaLoader {
    private const val CACHE_DIR_NAME = "dm-media"
    /**
     * Limit on the summed size of non-".part" files in the folder, 26,214,400 bytes.
     */
    private const val MAX_CACHE_BYTES = 25L * 1024L * 1024L
    /**
     * Largest payload persist accepts, 12,582,912 bytes; larger downloads are rejected before
     * anything is written.
     */
    private const val MAX_SINGLE_MEDIA_BYTES = 12L * 1024L * 1024L
    /**
     * Entries can go stale when files are deleted elsewhere, so readers recheck that the file
     * exists and is non-empty.
     */
    private val cache = ConcurrentHashMap<String, File>()
    /**
     * Null until load or putFile sets it and again after clear; while null, cachedFile and
     * invalidate skip the disk.
     */
    private val cacheDirRef = AtomicReference<File?>()
    /**
     * Holds one deferred per id while its download runs; the entry is removed after completion.
     */
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<ApiResult<File>>>()
    /**
     * Ids are 1 to 128 letters, digits, underscores or hyphens, so no dot or slash reaches the
     * file name or the request path.
     */
    private val validMediaId = Regex("^[A-Za-z0-9_-]{1,128}$")
    /**
     * SupervisorJob keeps one failed download from cancelling the others, and downloads run here
     * rather than in the caller's scope.
     */
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Must include every extension fileExtensionFor can return, or probing misses those files.
     */
    private val knownExtensions = arrayOf(".jpg", ".png", ".webp", ".m4a", ".aac", ".mp3", ".dat")

    fun cachedFile(mediaId: String): File? {
        if (!validMediaId.matches(mediaId)) {
            return null
        }
        // remove(key, value) drops the entry only if it still points at this file, so a newer
        // mapping written concurrently survives.
        cache[mediaId]?.let { file ->
            if (file.isFile && file.length() > 0L) {
                // Bumping the modification time marks the file as recently used for trimCache.
                return file.touch()
            }
            cache.remove(mediaId, file)
        }
        val dir = cacheDirRef.get() ?: return null
        // Probes in array order, so if both "id.jpg" and "id.dat" exist, the .jpg file wins.
        return knownExtensions.asSequence()
            .map { File(dir, mediaId + it) }
            .firstOrNull { it.isFile && it.length() > 0L }
            ?.also { cache[mediaId] = it }
            ?.touch()
    }

    fun putFile(mediaId: String, file: File) {
        if (!validMediaId.matches(mediaId) || !file.isFile || file.length() <= 0L) {
            return
        }
        cache[mediaId] = file
        // The file's folder becomes the directory for later probing.
        file.parentFile?.let { cacheDirRef.set(it) }
    }

    fun invalidate(mediaId: String) {
        if (!validMediaId.matches(mediaId)) {
            return
        }
        cache.remove(mediaId)?.let { stale ->
            runCatching { stale.delete() }
        }
        val dir = cacheDirRef.get() ?: return
        // All variants are deleted because the mime used at download time is not known here.
        knownExtensions.forEach { extension ->
            runCatching { File(dir, mediaId + extension).delete() }
        }
    }

    suspend fun load(
        accessToken: String,
        mediaId: String,
        mime: String?,
        cacheDir: File
    ): ApiResult<File> {
        if (!validMediaId.matches(mediaId)) {
            return ApiResult.Error("ID media tidak valid.")
        }
        cachedFile(mediaId)?.let { return ApiResult.Success(it) }

        val root = mediaCacheDir(cacheDir)
        // Fails when the folder cannot be created or the path exists but is not a directory.
        if (!root.exists() && !root.mkdirs() || !root.isDirectory) {
            return ApiResult.Error("Cache media tidak tersedia.")
        }
        cacheDirRef.set(root)
        val destination = File(root, mediaId + fileExtensionFor(mime))
        // A file on disk but missing from the map, as after clear, is adopted without downloading.
        if (destination.isFile && destination.length() > 0L) {
            cache[mediaId] = destination
            return ApiResult.Success(destination.touch())
        }

        // Concurrent requests for the same id share a single download.
        inFlight[mediaId]?.let { return it.await() }
        val created = CompletableDeferred<ApiResult<File>>()
        // putIfAbsent settles the race between the check above and this insert; the loser awaits
        // the winner's deferred, whose file extension came from the winner's mime.
        val existing = inFlight.putIfAbsent(mediaId, created)
        if (existing != null) {
            return existing.await()
        }

        downloadScope.launch {
            val result: ApiResult<File> = try {
                when (val download = RakomApi.dmDownloadMedia(accessToken, "/api/dm-media/$mediaId")) {
                    is ApiResult.Success -> persist(destination, download.data)
                    is ApiResult.Error -> download
                }
            } catch (e: Exception) {
                ApiResult.Error("Media tidak dapat disimpan.")
            }
            if (result is ApiResult.Success) {
                cache[mediaId] = result.data
                result.data.touch()
                trimCache(root)
            }
            // Completing before removal means a caller arriving in between still gets the finished
            // result.
            created.complete(result)
            inFlight.remove(mediaId, created)
        }
        // Cancelling this caller does not stop the download, which still completes for other
        // waiters.
        return created.await()
    }

    fun clear() {
        // Files stay on disk and are rediscovered by load.
        cache.clear()
        cacheDirRef.set(null)
    }

    private fun mediaCacheDir(cacheDir: File): File {
        return if (cacheDir.name == CACHE_DIR_NAME) cacheDir else File(cacheDir, CACHE_DIR_NAME)
    }

    private fun persist(destination: File, bytes: ByteArray): ApiResult<File> {
        if (bytes.isEmpty()) {
            return ApiResult.Error("Media kosong.")
        }
        if (bytes.size > MAX_SINGLE_MEDIA_BYTES) {
            return ApiResult.Error("Media terlalu besar.")
        }
        // Written to a ".part" file first, then moved into place.
        val temporary = File(destination.parentFile, "${destination.name}.part")
        return try {
            // Clears a leftover ".part" file from an earlier failed attempt.
            temporary.delete()
            temporary.outputStream().buffered().use { output -> output.write(bytes) }
            // Removes the old file so the rename has no existing target.
            if (destination.exists() && !destination.delete()) {
                temporary.delete()
                return ApiResult.Error("Cache media tidak dapat diperbarui.")
            }
            if (!temporary.renameTo(destination)) {
                temporary.copyTo(destination, overwrite = true)
                temporary.delete()
            }
            ApiResult.Success(destination)
        } catch (e: Exception) {
            temporary.delete()
            ApiResult.Error("Media tidak dapat disimpan.")
        }
    }

    // Deletes the least recently used files until the cache fits into MAX_CACHE_BYTES.
    private fun trimCache(root: File) {
        try {
            // ".part" files are neither counted nor deleted, so writes in progress are left alone.
            val files = root.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }
                ?: return
            var total = files.sumOf { it.length() }
            if (total <= MAX_CACHE_BYTES) {
                return
            }
            // Oldest first: with three 10 MiB files, the total of 30 MiB exceeds 25 MiB, so the
            // oldest is deleted and trimming stops at 20 MiB.
            files.sortedBy { it.lastModified() }.forEach { file ->
                if (total <= MAX_CACHE_BYTES) {
                    // Only skips this file; the remaining iterations do nothing.
                    return@forEach
                }
                val size = file.length()
                if (file.delete()) {
                    total -= size
                    // Map entries pointing at the deleted file are dropped too.
                    cache.entries.removeAll { it.value == file }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun File.touch(): File {
        runCatching { setLastModified(System.currentTimeMillis()) }
        return this
    }

    private fun fileExtensionFor(mime: String?): String {
        // Parameters after ';' and letter case are ignored, so "Audio/MPEG; x=1" maps to ".mp3";
        // null or unknown types map to ".dat".
        return when (mime?.substringBefore(';')?.trim()?.lowercase()) {
            "image/jpeg", "image/jpg" -> ".jpg"
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "audio/aac" -> ".aac"
            "audio/mp4", "audio/x-m4a" -> ".m4a"
            "audio/mpeg" -> ".mp3"
            else -> ".dat"
        }
    }
}
