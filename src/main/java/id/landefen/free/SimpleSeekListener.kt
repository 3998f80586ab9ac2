/*
 * Sends each progress change, and whether the user caused it, to one lambda; touch start and stop
 * are ignored.
 */
package id.landefen.free

import android.widget.SeekBar

class SimpleSeekListener(
    private val onChange: (progress: Int, fromUser: Boolean) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress, fromUser)
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
