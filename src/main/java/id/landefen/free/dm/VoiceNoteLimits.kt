/*
 * Voice notes must last 0.5 to 120 seconds and fit in 8 MiB.
 */
package id.landefen.free.dm

internal const val MIN_VOICE_NOTE_DURATION_MS = 500L

internal const val MAX_VOICE_NOTE_DURATION_MS = 120_000L

internal const val MAX_VOICE_NOTE_BYTES = 8L * 1024L * 1024L
