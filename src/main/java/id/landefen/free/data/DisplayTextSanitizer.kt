/*
 * Cleans names and info text for display. Each input is NFC-normalized and the format characters
 * listed in dangerousFormatRegex are removed. Control characters then become spaces, whitespace is
 * collapsed and the text is trimmed. It is optionally cut to a grapheme limit. The single-line and
 * multiline pipelines share takeGraphemes, which picks a BreakIterator implementation by API
 * level, and the four per-component wrappers only fix that limit.
 */
package id.landefen.free.data

import android.os.Build
import androidx.annotation.RequiresApi
import java.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

object DisplayTextSanitizer {
    /**
     * Limits count graphemes as found by takeGraphemes, not UTF-16 chars.
     */
    const val NAME_MAX_GRAPHEMES = 50
    const val INFO_MAX_GRAPHEMES = 100
    const val CHANNEL_NAME_MAX_GRAPHEMES = 60
    const val CHANNEL_INFO_MAX_GRAPHEMES = 600

    private val dangerousFormatRegex = Regex("[\\u061C\\u200B\\u200E\\u200F\\u202A-\\u202E\\u2060\\u2066-\\u2069\\uFEFF]")
    private val singleLineControlRegex = Regex("[\\u0000-\\u001F\\u007F-\\u009F]")
    /**
     * Unlike singleLineControlRegex, this leaves tab, line feed and carriage return in place, so
     * newlineRegex and horizontalSpaceRegex can handle them later.
     */
    private val multiLineControlRegex = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F-\\u009F]")
    private val anySpaceRegex = Regex("\\s+")
    /**
     * Matches runs of whitespace other than line feed, so spaces and tabs collapse while line
     * breaks survive.
     */
    private val horizontalSpaceRegex = Regex("[^\\S\\n]+")
    private val newlineRegex = Regex("\\r\\n?|\\n")
    private val manyNewlinesRegex = Regex("\\n{3,}")

    /**
     * Membersihkan teks satu baris.
     * Digunakan untuk Nama User dan Nama Channel.
     */
    fun sanitizeSingleLineDisplayText(input: String, maxGraphemes: Int? = null): String {
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFC)
        val withoutDangerousFormatChars = dangerousFormatRegex.replace(normalized, "")
        // Tab, CR and LF fall inside this range too, so "Ann\tLee\nX" ends up as "Ann Lee X" after
        // collapsing, and the result has no line break.
        val withoutInvalidControlChars = singleLineControlRegex.replace(withoutDangerousFormatChars, " ")
        val collapsedSpaces = anySpaceRegex.replace(withoutInvalidControlChars, " ").trim()

        // Truncation can end on a space, so the second trim is needed: "ab cd" cut to 3 gives "ab
        // ", then "ab". A null limit keeps the full text.
        return maxGraphemes?.let { maxGraphemes ->
            takeGraphemes(collapsedSpaces, maxGraphemes).trim()
        } ?: collapsedSpaces
    }

    /**
     * Membersihkan teks beberapa baris.
     * Digunakan untuk Info User dan Info Channel.
     */
    fun sanitizeMultilineDisplayText(input: String, maxGraphemes: Int? = null): String {
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFC)
        val withoutDangerousFormatChars = dangerousFormatRegex.replace(normalized, "")
        val withoutInvalidControlChars = multiLineControlRegex.replace(withoutDangerousFormatChars, " ")
        // CRLF and lone CR must become LF before horizontal collapsing, because a CR still present
        // here would be matched by horizontalSpaceRegex and turned into a space.
        val withUnixNewlines = newlineRegex.replace(withoutInvalidControlChars, "\n")
        val withSingleSpaces = horizontalSpaceRegex.replace(withUnixNewlines, " ")
        // "a\r\n\r\n\r\nb" reaches this step as "a\n\n\nb" and becomes "a\n\nb", keeping at most
        // one blank line.
        val withLimitedBlankLines = manyNewlinesRegex.replace(withSingleSpaces, "\n\n").trim()

        return maxGraphemes?.let { maxGraphemes ->
            takeGraphemes(withLimitedBlankLines, maxGraphemes)
                .trim()
        } ?: withLimitedBlankLines
    }

    // ---------------------------------------------------------------------------------
    // WRAPPERS SPESIFIK PER KOMPONEN
    // ---------------------------------------------------------------------------------

    fun sanitizeDisplayName(input: String): String {
        return sanitizeSingleLineDisplayText(input, NAME_MAX_GRAPHEMES)
    }

    fun sanitizeChannelName(input: String): String {
        return sanitizeSingleLineDisplayText(input, CHANNEL_NAME_MAX_GRAPHEMES)
    }

    fun sanitizeDisplayInfo(input: String): String {
        return sanitizeMultilineDisplayText(input, INFO_MAX_GRAPHEMES)
    }

    fun sanitizeChannelInfo(input: String): String {
        return sanitizeMultilineDisplayText(input, CHANNEL_INFO_MAX_GRAPHEMES)
    }

    // ---------------------------------------------------------------------------------
    // HELPER PENGHITUNG GRAPHEME (Untuk mencegah karakter Emoji terbelah)
    // ---------------------------------------------------------------------------------

    fun graphemeCount(value: String): Int {
        // Counts the boundaries after the first one, so an empty string yields 0. API N and above
        // use the ICU iterator, older versions use java.text.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            graphemeCountIcu(value)
        } else {
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(value)
            var count = 0
            iterator.first()
            var end = iterator.next()
            while (end != BreakIterator.DONE) {
                count++
                end = iterator.next()
            }
            count
        }
    }

    fun takeGraphemes(value: String, maxGraphemes: Int): String {
        // A zero or negative limit and empty input both give an empty string.
        if (maxGraphemes <= 0 || value.isEmpty()) return ""

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takeGraphemesIcu(value, maxGraphemes)
        } else {
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(value)
            var end = 0
            var count = 0
            iterator.first()
            var start = iterator.next()
            // end holds the last boundary reached, so the cut lands between graphemes. For "abc"
            // with limit 2, the loop stops with end at 2 and returns "ab".
            while (start != BreakIterator.DONE && count < maxGraphemes) {
                end = start
                count++
                start = iterator.next()
            }
            value.substring(0, end)
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun graphemeCountIcu(value: String): Int {
        val iterator = android.icu.text.BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value)
        var count = 0
        iterator.first()
        var end = iterator.next()
        while (end != android.icu.text.BreakIterator.DONE) {
            count++
            end = iterator.next()
        }
        return count
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun takeGraphemesIcu(value: String, maxGraphemes: Int): String {
        val iterator = android.icu.text.BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value)
        var end = 0
        var count = 0
        iterator.first()
        var start = iterator.next()
        // Same boundary walk as the java.text path in takeGraphemes, using ICU boundaries.
        while (start != android.icu.text.BreakIterator.DONE && count < maxGraphemes) {
            end = start
            count++
            start = iterator.next()
        }
        return value.substring(0, end)
    }

    /**
     * Mengambil grapheme pertama dalam huruf besar, atau "?" jika kosong.
     */
    fun firstGrapheme(value: String): String {
        // The input is sanitized without a limit first, so blank input becomes empty and yields
        // "?". Uppercasing runs after the cut and can lengthen the result: "ß" becomes "SS".
        return takeGraphemes(
            sanitizeSingleLineDisplayText(value),
            maxGraphemes = 1
        )
            .uppercase(Locale.ROOT)
            .ifBlank { "?" }
    }
}
