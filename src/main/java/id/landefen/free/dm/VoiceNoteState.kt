/*
 * Models the voice note lifecycle as immutable states: start leaves only Idle, cancel always
 * returns Idle, and stop turns a Recording into a Preview.
 */
package id.landefen.free.dm

import java.io.File

sealed interface VoiceNoteState {
    data object Idle : VoiceNoteState
    data class Recording(val startedAtMs: Long, val file: File = File("")) : VoiceNoteState
    data class Preview(val file: File, val durationMs: Long) : VoiceNoteState

    fun start(nowMs: Long, file: File = File("")): VoiceNoteState =
        if (this is Idle) Recording(nowMs, file) else this

    fun cancel(): VoiceNoteState = Idle

    fun stop(nowMs: Long): Preview? {
        // Returns null from any other state as well as for short recordings.
        if (this !is Recording) return null
        // Duration is capped at two minutes; recordings under half a second are dropped.
        val durationMs = (nowMs - startedAtMs).coerceAtLeast(0L).coerceAtMost(MAX_VOICE_NOTE_DURATION_MS)
        if (durationMs < MIN_VOICE_NOTE_DURATION_MS) return null
        return Preview(file = file, durationMs = durationMs)
    }
}
