/*
 * Shows the seek bar position as a percent label and saves it through saveHeadsetPttToneVolume
 * whenever the user moves the bar.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView

class HeadsetToneSeekListener(
    private val headsetVal: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            headsetVal.text = "${progress}%"
            // Float division stores progress 75 as 0.75f rather than an integer.
            activity.authViewModel.saveHeadsetPttToneVolume(progress / 100f)
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
