/*
 * Shows the seek bar position as a percent label and saves it through saveStartToneVolume whenever
 * the user moves the bar.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView

class StartToneSeekListener(
    private val startVal: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    /**
     * The tracking callbacks are empty, so each step of a drag saves at once instead of once on
     * release.
     */
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            startVal.text = "${progress}%"
            activity.authViewModel.saveStartToneVolume(progress / 100f)
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
