/*
 * Shows the seek bar position as a percent label and saves it through saveRemoteEndToneVolume
 * whenever the user moves the bar.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView

class RemoteEndToneSeekListener(
    private val remoteVal: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            remoteVal.text = "${progress}%"
            // Dividing by 100f gives a fraction, so progress 40 is stored as 0.4f, not integer 0.
            activity.authViewModel.saveRemoteEndToneVolume(progress / 100f)
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
