/*
 * Updates a counter as the bio text changes, using DisplayTextSanitizer.graphemeCount rather than
 * the raw char length. The counter turns red once the count passes the limit.
 */
package id.landefen.free

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import id.landefen.free.data.DisplayTextSanitizer

class EditBioTextWatcher(
    private val counter: TextView,
    private val maxGraphemes: Int,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is counted as an empty string.
        val graphemes = DisplayTextSanitizer.graphemeCount(s?.toString().orEmpty())
        counter.text = "$graphemes/$maxGraphemes"
        // Only a count strictly above the limit turns red; for example, 150/150 stays muted.
        counter.setTextColor(if (graphemes > maxGraphemes) Color.parseColor("#FF5252") else ContextCompat.getColor(activity, R.color.text_muted))
    }
}
