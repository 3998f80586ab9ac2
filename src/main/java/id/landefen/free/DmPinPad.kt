/*
 * Collects a PIN of up to eight digits from the keypad buttons inside root and re-renders the
 * masked dots after each change. Callers read the buffer with pin(), reset it with clear(), and
 * call setLoading to lock the keypad and dialog buttons while a check runs, passing in the label
 * to restore afterwards.
 */
package id.landefen.free

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

class DmPinPad(private val root: View) {
    private val dots: TextView = root.findViewById(R.id.pinDialogDots)
    private val hint: TextView = root.findViewById(R.id.pinDialogHint)
    private val value = StringBuilder()
    private val keyIds = intArrayOf(
        R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
        R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9,
        R.id.pinKeyDelete
    )

    init {
        listOf(
            R.id.pinKey0 to '0',
            R.id.pinKey1 to '1', R.id.pinKey2 to '2', R.id.pinKey3 to '3',
            R.id.pinKey4 to '4', R.id.pinKey5 to '5', R.id.pinKey6 to '6',
            R.id.pinKey7 to '7', R.id.pinKey8 to '8', R.id.pinKey9 to '9'
        ).forEach { (id, digit) ->
            root.findViewById<View>(id).setOnClickListener {
                // Presses beyond eight digits are ignored without any feedback.
                if (value.length < 8) {
                    value.append(digit)
                    render()
                }
            }
        }
        root.findViewById<View>(R.id.pinKeyDelete).setOnClickListener {
            if (value.isNotEmpty()) {
                value.deleteCharAt(value.length - 1)
                render()
            }
        }
        // Renders once so the placeholder dots show before any key is pressed.
        render()
    }

    fun pin(): String = value.toString()

    fun clear() {
        value.clear()
        render()
    }

    fun setHint(text: String) {
        hint.text = text
    }

    fun setLoading(loading: Boolean, idleSubmitText: String) {
        // Keys are dimmed to 0.55 alpha while loading and restored to full opacity afterwards.
        for (id in keyIds) {
            root.findViewById<View>(id).apply {
                isEnabled = !loading
                alpha = if (loading) 0.55f else 1f
            }
        }
        root.findViewById<TextView>(R.id.pinDialogSubmit).apply {
            isEnabled = !loading
            text = if (loading) "" else idleSubmitText
            contentDescription = if (loading) "Sedang memeriksa PIN" else idleSubmitText
        }
        root.findViewById<View>(R.id.pinDialogCancel).isEnabled = !loading
        root.findViewById<View>(R.id.pinDialogForgot).isEnabled = !loading
        root.findViewById<ProgressBar>(R.id.pinDialogProgress).visibility =
            if (loading) View.VISIBLE else View.GONE
    }

    private fun render() {
        // An empty PIN shows four hollow placeholders regardless of the eight-digit limit, and
        // three digits show "● ● ●".
        dots.text = if (value.isEmpty()) "○ ○ ○ ○" else value.map { "●" }.joinToString(" ")
        // The spoken text gives only the digit count, never the digits.
        dots.contentDescription = "${value.length} angka dimasukkan"
    }
}
