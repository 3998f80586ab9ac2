/*
 * Turns a content URI into a JPEG in the app cache that is no larger than MAX_OUTPUT_BYTES, and
 * decodes images at display size. prepare copies the source into a temp file with a byte cap and
 * reads its EXIF orientation. It then decodes the copy downsampled by a power of two, rotates or
 * flips it, paints any transparency onto white and re-encodes, lowering quality first and then
 * shrinking until the file fits. decodeLocal, decodeBytes and decodeSampledFile share the same
 * two-pass decode: they read the bounds, check them with validBounds and pick a sample size with
 * sampleFor. On success the caller owns the returned file and preview bitmap; on failure prepare
 * deletes its temp files and recycles its bitmaps.
 */
package id.landefen.free.dm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.IOException

class DmImageProcessor(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so holding this object does not
     * hold the caller's context.
     */
    private val appContext = context.applicationContext

    fun prepare(source: Uri): PreparedImage? {
        val directory = File(appContext.cacheDir, OUTPUT_DIR).apply {
            if (!exists()) mkdirs()
            // Returns null if mkdirs failed or a non-directory already sits at that path.
            if (!isDirectory) return null
        }
        val copy = runCatching { File.createTempFile("source_", ".part", directory) }
            .getOrElse { return null }
        // Declared outside the try so that every catch branch can delete or recycle whatever
        // exists at the moment of failure.
        var output: File? = null
        var preview: Bitmap? = null
        return try {
            if (!copySourceCapped(source, copy)) {
                copy.delete()
                return null
            }
            val orientation = readOrientation(copy)
            val sampled = decodeSampledFile(copy, MAX_IMAGE_EDGE) ?: run {
                copy.delete()
                return null
            }
            val oriented = orient(sampled, orientation).also {
                // orient returns the same bitmap when no transform applies, so the sampled bitmap
                // is recycled only when a new one was made.
                if (it !== sampled) sampled.recycle()
            }
            preview = oriented
            // JPEG cannot store alpha, so transparent pixels are composited over white before
            // encoding.
            val flattened = if (oriented.hasAlpha()) {
                Bitmap.createBitmap(oriented.width, oriented.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    Canvas(bitmap).apply {
                        drawColor(Color.WHITE)
                        drawBitmap(oriented, 0f, 0f, null)
                    }
                    oriented.recycle()
                    bitmap.setHasAlpha(false)
                    preview = bitmap
                }
            } else oriented
            var candidate = flattened
            output = File.createTempFile("photo_", ".jpg", directory)
            var quality = INITIAL_JPEG_QUALITY
            // Lower the quality first, then shrink the image until the JPEG fits the size limit.
            while (true) {
                // A failed write leaves the loop and falls through to the cleanup that returns
                // null.
                if (!writeJpeg(candidate, output, quality)) break
                // An empty file never counts as fitting, even though it is below the limit.
                if (output.length() in 1..MAX_OUTPUT_BYTES) {
                    copy.delete()
                    return PreparedImage(output, candidate)
                }
                if (quality > MIN_JPEG_QUALITY) {
                    // Quality steps 88, 78, 68, 58, so each size is encoded up to four times
                    // before the image shrinks.
                    quality = (quality - 10).coerceAtLeast(MIN_JPEG_QUALITY)
                    continue
                }
                // Each round scales to 80 percent, for example 1600x1200 to 1280x960, with each
                // edge floored at MIN_IMAGE_EDGE.
                val nextWidth = (candidate.width * 0.80f).toInt().coerceAtLeast(MIN_IMAGE_EDGE)
                val nextHeight = (candidate.height * 0.80f).toInt().coerceAtLeast(MIN_IMAGE_EDGE)
                // Stops once either edge can no longer shrink: at a height of 480, 480 * 0.8 is
                // raised back to 480, which is not smaller, so the loop breaks.
                if (nextWidth >= candidate.width || nextHeight >= candidate.height) break
                val resized = Bitmap.createScaledBitmap(candidate, nextWidth, nextHeight, true)
                if (resized !== candidate) candidate.recycle()
                candidate = resized
                preview = resized
                // Each smaller size starts again from the highest quality.
                quality = INITIAL_JPEG_QUALITY
            }
            // Reached only when no size and quality fit the limit, so nothing is returned.
            copy.delete()
            output.delete()
            preview?.recycle()
            null
        } catch (_: OutOfMemoryError) {
            copy.delete(); output?.delete(); preview?.recycle(); null
        } catch (_: Exception) {
            copy.delete(); output?.delete(); preview?.recycle(); null
        } catch (throwable: Throwable) {
            // Other throwables still get the same cleanup but are rethrown.
            copy.delete(); output?.delete(); preview?.recycle(); throw throwable
        }
    }

    fun decodeLocal(source: Uri, maxEdge: Int = DISPLAY_IMAGE_EDGE): Bitmap? { return try {
        // A file URI is decoded straight from its path; any other scheme opens the stream twice
        // because the bounds pass consumes the first one.
        if (source.scheme.equals("file", ignoreCase = true)) {
            source.path?.let { decodeSampledFile(File(it), maxEdge) }
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val boundsStream = appContext.contentResolver.openInputStream(source) ?: return null
            boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (!validBounds(bounds)) return null
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxEdge)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            appContext.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, options) }
        }
    } catch (_: OutOfMemoryError) { null } catch (_: Exception) { null } }

    fun decodeBytes(bytes: ByteArray, maxEdge: Int = DISPLAY_IMAGE_EDGE): Bitmap? = try {
        // Empty arrays and arrays over 12 MiB are rejected before any decoding.
        if (bytes.isEmpty() || bytes.size > MAX_DOWNLOAD_BYTES) null else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (!validBounds(bounds)) null
            else BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxEdge)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })
        }
    } catch (_: OutOfMemoryError) { null } catch (_: Exception) { null }

    /**
     * Returns false if the stream cannot open, the source exceeds MAX_SOURCE_BYTES or the source
     * is empty; a partial destination file is left for the caller to delete.
     */
    private fun copySourceCapped(source: Uri, destination: File): Boolean {
        val stream = appContext.contentResolver.openInputStream(source) ?: return false
        return try {
            stream.buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    var total = 0L
                    while (true) {
                        // Zero-length reads are retried rather than treated as the end of the
                        // stream.
                        val read = input.read(buffer); if (read < 0) break; if (read == 0) continue
                        total += read
                        // Returning from inside both use blocks closes both streams before the
                        // function exits.
                        if (total > MAX_SOURCE_BYTES) return false
                        output.write(buffer, 0, read)
                    }
                    total > 0L
                }
            }
        } catch (_: IOException) {
            false
        }
    }

    /**
     * A missing or unreadable EXIF block counts as normal orientation.
     */
    private fun readOrientation(file: File) = try {
        ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }

    private fun decodeSampledFile(file: File, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (!validBounds(bounds)) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * A failed bounds decode leaves a width or height outside 1..65535, so undecodable input is
     * rejected here.
     */
    private fun validBounds(options: BitmapFactory.Options) = options.outWidth in 1..MAX_SOURCE_DIMENSION &&
        options.outHeight in 1..MAX_SOURCE_DIMENSION

    /**
     * Doubles the sample until both edges fit; for example, 4000x3000 with maxEdge 1600 tries 1
     * (4000), then 2 (2000), then 4 (1000x750), so it returns 4.
     */
    private fun sampleFor(width: Int, height: Int, maxEdge: Int): Int {
        var sample = 1
        while (width / sample > maxEdge || height / sample > maxEdge) {
            if (sample >= 32_768) break
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    private fun orient(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // TRANSPOSE is a 90-degree rotation followed by a horizontal mirror; TRANSVERSE below
            // uses -90 degrees plus the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return source
        }
        // Passing true for the filter argument smooths the rotated or flipped pixels.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Overwrites the destination on each call; success requires compress to report true and the
     * file to be non-empty.
     */
    private fun writeJpeg(bitmap: Bitmap, destination: File, quality: Int) = try {
        val success = destination.outputStream().buffered().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }
        success && destination.length() > 0
    } catch (_: IOException) { false }

    /**
     * mime defaults to image/jpeg, which matches what writeJpeg encodes.
     */
    data class PreparedImage(val file: File, val preview: Bitmap, val mime: String = "image/jpeg")

    companion object {
        private const val OUTPUT_DIR = "dm-images"
        private const val DISPLAY_IMAGE_EDGE = 1_280
        private const val MAX_IMAGE_EDGE = 1_600
        private const val MIN_IMAGE_EDGE = 480
        private const val INITIAL_JPEG_QUALITY = 88
        private const val MIN_JPEG_QUALITY = 58
        /**
         * Public, unlike the other limits; equals 10 MiB.
         */
        const val MAX_OUTPUT_BYTES = 10L * 1024L * 1024L
        private const val MAX_SOURCE_BYTES = 48L * 1024L * 1024L
        private const val MAX_DOWNLOAD_BYTES = 12 * 1024 * 1024
        private const val MAX_SOURCE_DIMENSION = 65_535
        private const val COPY_BUFFER_BYTES = 32 * 1024
    }
}
