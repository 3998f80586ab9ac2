/*
 * Records microphone audio as mono AAC in MPEG-4 files under the app cache, one file per stretch
 * of recording, so a note can be paused and resumed. Every public call holds one lock. start opens
 * a segment, pause closes it into the finished list, and resume opens another. stop closes the
 * active one and returns either the single file or all segments joined with MediaMuxer. A size or
 * duration limit, reported by the recorder or by a main-thread timer, closes the active segment
 * without ending the session, and cancel deletes the session's files.
 */
package id.landefen.free.dm

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class DmVoiceRecorder(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Limit callbacks and the auto-stop timer are posted here, so finishFromLimit runs on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards every mutable field below; the methods ending in Locked expect the caller to hold it
     * already.
     */
    private val lock = Any()

    private var mediaRecorder: MediaRecorder? = null
    private var currentPartFile: File? = null
    private var pendingReadyFile: File? = null
    private var autoStopRunnable: Runnable? = null

    /**
     * Finished .m4a segments in recording order; stop and pausedPreviewFile join them in this
     * order.
     */
    private val completedSegments = mutableListOf<File>()
    private var paused = false
    /**
     * Merged preview of several paused segments, deleted whenever the segment list or the session
     * changes.
     */
    private var pausedPreviewCache: File? = null

    fun isRecording(): Boolean = synchronized(lock) { mediaRecorder != null }

    fun isPaused(): Boolean = synchronized(lock) {
        // True only between a successful pause and the next resume, stop or cancel, and only while
        // at least one segment was kept.
        paused && mediaRecorder == null && completedSegments.isNotEmpty()
    }

    fun pausedPreviewFile(): File? = synchronized(lock) {
        // Only non-empty files within the size cap are previewed; a single segment is returned
        // itself, not copied.
        val segments = completedSegments.filter { it.isFile && it.length() in 1..MAX_VOICE_NOTE_BYTES }
        when {
            segments.isEmpty() -> null
            segments.size == 1 -> segments.first()
            else -> {
                val cached = pausedPreviewCache
                if (cached?.let { it.isFile && it.length() in 1..MAX_VOICE_NOTE_BYTES } == true) {
                    cached
                } else {
                    // Sources are kept because resume and stop still need them, and the result is
                    // cached until the next pause, resume, stop or cancel.
                    mergeSegments(segments, deleteSources = false)?.also { pausedPreviewCache = it }
                }
            }
        }
    }

    fun start(): Boolean = synchronized(lock) {
        if (mediaRecorder != null) return false
        // Starting while paused deletes the paused segments instead of continuing them.
        clearSessionLocked()
        paused = false
        return startSegmentLocked()
    }

    /**
     * Path of the .part file being written, null between segments.
     */
    val currentFilePath: String?
        get() = synchronized(lock) {
            currentPartFile?.absolutePath
        }

    fun pause(): Boolean = synchronized(lock) {
        if (mediaRecorder == null) return false
        // If the segment is discarded, returns false with no recorder left running and paused
        // unchanged.
        val segment = finishActiveLocked() ?: return false
        completedSegments.add(segment)
        clearPausedPreviewLocked()
        paused = true
        true
    }

    fun resume(): Boolean = synchronized(lock) {
        // Only a paused session with kept segments can resume; each resume writes a new file
        // rather than appending.
        if (!paused || mediaRecorder != null || completedSegments.isEmpty()) return false
        clearPausedPreviewLocked()
        val started = startSegmentLocked()
        // On a failed start paused stays true, so the kept segments are still available.
        if (started) paused = false
        started
    }

    fun stop(): File? = synchronized(lock) {
        clearPausedPreviewLocked()
        val finished = finishActiveLocked()
        if (finished != null) completedSegments.add(finished)
        pendingReadyFile?.let { completedSegments.add(it) }
        pendingReadyFile = null
        paused = false
        val segments = completedSegments.toList()
        // The list is emptied before merging, so a second stop returns null.
        completedSegments.clear()
        when {
            segments.isEmpty() -> null
            // Example: one segment of 0 bytes is deleted here and stop returns null; three
            // segments are joined and deleted once the merged file is valid.
            segments.size == 1 -> validateReadyFile(segments.first())
            else -> mergeSegments(segments)
        }
    }

    fun cancel() {
        synchronized(lock) {
            cancelAutoStopLocked()
            val recorder = mediaRecorder
            val part = currentPartFile
            // Fields are cleared before stopping so a throwing stop still leaves the recorder
            // marked as gone.
            mediaRecorder = null
            currentPartFile = null
            if (recorder != null) {
                runCatching { recorder.stop() }
                runCatching { recorder.release() }
            }
            part?.delete()
            pendingReadyFile?.delete()
            pendingReadyFile = null
            clearPausedPreviewLocked()
            completedSegments.forEach { it.delete() }
            completedSegments.clear()
            paused = false
        }
    }

    fun maxAmplitude(): Int = synchronized(lock) {
        // MediaRecorder reports the peak since the previous call and throws when not recording,
        // which this maps to 0.
        runCatching { mediaRecorder?.maxAmplitude ?: 0 }.getOrDefault(0).coerceAtLeast(0)
    }

    /**
     * Ends only the active segment at a limit; the session is then neither recording nor paused,
     * and stop still returns what was kept.
     */
    private fun finishFromLimit() {
        synchronized(lock) {
            if (mediaRecorder == null) return
            val finished = finishActiveLocked() ?: return
            completedSegments.add(finished)
            paused = false
        }
    }

    private fun finishActiveLocked(): File? {
        val recorder = mediaRecorder ?: return null
        val part = currentPartFile
        // Fields are cleared first so a later limit callback or timer finds no recorder and does
        // nothing.
        mediaRecorder = null
        currentPartFile = null
        cancelAutoStopLocked()
        val stopped = try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stopped immediately after starting.
            recorder.stop()
            true
        } catch (_: RuntimeException) {
            false
        } finally {
            runCatching { recorder.release() }
        }
        return if (!stopped || part == null) {
            part?.delete()
            null
        } else if (part.length() <= 0L || part.length() > MAX_VOICE_NOTE_BYTES) {
            part.delete()
            null
        } else {
            markReady(part)
        }
    }

    private fun validateReadyFile(file: File?): File? {
        val safe = file ?: return null
        // Deletes the file when it is not a regular file, is empty, or exceeds
        // MAX_VOICE_NOTE_BYTES.
        return if (!safe.isFile || safe.length() <= 0L || safe.length() > MAX_VOICE_NOTE_BYTES) {
            safe.delete()
            null
        } else {
            safe
        }
    }

    private fun markReady(part: File): File {
        // Example: voice_note_123.part becomes voice_note_123.m4a in the same folder.
        val ready = File(part.parentFile, part.nameWithoutExtension + ".m4a")
        return try {
            // If a stale target cannot be removed, the .part file is kept and returned under its
            // old name.
            if (ready.exists() && !ready.delete()) return part
            if (part.renameTo(ready)) {
                ready
            } else {
                // Copy and delete is the fallback when rename fails; any exception returns the
                // .part file.
                part.copyTo(ready, overwrite = true)
                part.delete()
                ready
            }
        } catch (_: Exception) {
            part
        }
    }

    private fun createPartFile(): File? {
        return try {
            val dir = File(appContext.cacheDir, "dm-voice").also {
                // These returns leave createPartFile itself, because also is inline.
                if (!it.exists() && !it.mkdirs()) return null
                if (!it.isDirectory) return null
            }
            // createTempFile adds a unique number, so segments never overwrite each other.
            File.createTempFile("voice_note_", ".part", dir)
        } catch (_: IOException) {
            null
        }
    }

    private fun startSegmentLocked(): Boolean {
        val part = createPartFile() ?: return false
        // The setters below follow the order MediaRecorder requires: source, then format, then
        // encoder settings and output, then prepare and start.
        val recorder = MediaRecorder()
        return try {
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(64_000)
                // These limits apply to each segment, so a paused and resumed note is bounded only
                // by the size check on the merged file.
                setMaxDuration(MAX_VOICE_NOTE_DURATION_MS.toInt())
                setMaxFileSize(MAX_VOICE_NOTE_BYTES)
                setOutputFile(part.absolutePath)
                setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED,
                        -> mainHandler.post { finishFromLimit() }
                    }
                }
                prepare()
                start()
            }
            // State is assigned only after start succeeds, so a failure leaves isRecording false
            // and the .part file deleted.
            mediaRecorder = recorder
            currentPartFile = part
            scheduleAutoStopLocked()
            true
        } catch (_: IOException) {
            runCatching { recorder.release() }
            part.delete()
            false
        } catch (_: SecurityException) {
            runCatching { recorder.release() }
            part.delete()
            false
        } catch (_: RuntimeException) {
            runCatching { recorder.release() }
            part.delete()
            false
        }
    }

    private fun scheduleAutoStopLocked() {
        cancelAutoStopLocked()
        // Backup timer in case the recorder does not report its own duration limit;
        // finishActiveLocked cancels it.
        autoStopRunnable = Runnable { finishFromLimit() }
        mainHandler.postDelayed(autoStopRunnable!!, MAX_VOICE_NOTE_DURATION_MS)
    }

    /**
     * Removing the posted runnable stops an old timer from ending a later segment early.
     */
    private fun cancelAutoStopLocked() {
        autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
        autoStopRunnable = null
    }

    /**
     * Deletes every file left from the previous session, including a paused one.
     */
    private fun clearSessionLocked() {
        clearPausedPreviewLocked()
        pendingReadyFile?.delete()
        pendingReadyFile = null
        completedSegments.forEach { it.delete() }
        completedSegments.clear()
        currentPartFile?.delete()
        currentPartFile = null
    }

    private fun clearPausedPreviewLocked() {
        pausedPreviewCache?.delete()
        pausedPreviewCache = null
    }

    private fun mergeSegments(segments: List<File>, deleteSources: Boolean = true): File? {
        // The same size rule as the other checks; invalid segments are skipped, not merged.
        val valid = segments.filter { it.isFile && it.length() in 1..MAX_VOICE_NOTE_BYTES }
        if (valid.isEmpty()) return null
        // The merged file is created beside the first segment, inside the cache folder.
        val segmentDir = valid.first().parentFile ?: return null
        val output = runCatching { File.createTempFile("voice_note_merged_", ".m4a", segmentDir) }.getOrNull()
            ?: return null
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        return try {
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var audioTrackIndex = -1
            var ptsOffsetUs = 0L
            val buffer = ByteBuffer.allocateDirect(MUX_BUFFER_BYTES)
            val info = MediaCodec.BufferInfo()

            valid.forEach { segment ->
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(segment.absolutePath)
                    // Segments without an audio track are skipped; the muxer track is built from
                    // the first segment that has one, and later segments are written to that
                    // track.
                    val sourceTrack = (0 until extractor.trackCount).firstOrNull { i ->
                        extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                    } ?: return@forEach
                    val format = extractor.getTrackFormat(sourceTrack)
                    // MediaMuxer accepts tracks only before start, so the track is added and
                    // started once.
                    if (audioTrackIndex < 0) {
                        audioTrackIndex = muxer!!.addTrack(format)
                        muxer!!.start()
                        muxerStarted = true
                    }
                    extractor.selectTrack(sourceTrack)
                    // Example: at 44.1 kHz an AAC frame of 1024 samples lasts 23_219 µs, so if the last
                    // sample starts at 4_976_000 µs, the next segment's first sample is written at
                    // 5_000_219 µs.
                    var lastEndUs = 0L
                    while (true) {
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        val sampleTime = extractor.sampleTime.coerceAtLeast(0L)
                        info.offset = 0
                        info.size = size
                        info.presentationTimeUs = ptsOffsetUs + sampleTime
                        info.flags = extractor.sampleFlags
                        muxer!!.writeSampleData(audioTrackIndex, buffer, info)
                        // A format without a sample rate throws here, and the outer catch turns
                        // the whole merge into null.
                        lastEndUs = sampleTime + 1024L * 1_000_000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        extractor.advance()
                    }
                    // Next segment starts just after the end of this one's last sample.
                    ptsOffsetUs += lastEndUs + SEGMENT_GAP_US
                } finally {
                    extractor.release()
                }
            }
            // No segment had an audio track, so nothing was written.
            if (!muxerStarted) {
                output.delete()
                return null
            }
            muxer!!.stop()
            // Cleared so the finally block does not stop the muxer a second time.
            muxerStarted = false
            if (!output.isFile || output.length() !in 1..MAX_VOICE_NOTE_BYTES) {
                output.delete()
                null
            } else {
                // Sources are deleted only after a valid merge; on any failure they are left in
                // place.
                if (deleteSources) valid.forEach { it.delete() }
                output
            }
        } catch (_: Exception) {
            output.delete()
            null
        } finally {
            if (muxerStarted) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
        }
    }

    companion object {
        /**
         * Direct buffer that each compressed sample is read into before it is written.
         */
        private const val MUX_BUFFER_BYTES = 1024 * 1024
        /**
         * Spacing between segments in microseconds, so timestamps keep rising across the join.
         */
        private const val SEGMENT_GAP_US = 1_000L
    }
}
