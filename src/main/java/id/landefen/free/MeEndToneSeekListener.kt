/*
 * Shows the seek bar position as a percent label and saves it through saveMeEndToneVolume whenever
 * the user moves the bar.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView

class MeEndToneSeekListener(
    private val meVal: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set from code arrives with fromUser false, so it neither relabels nor saves.
        if (fromUser) {
            meVal.text = "${progress}%"
            activity.authViewModel.saveMeEndToneVolume(progress / 100f)
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
