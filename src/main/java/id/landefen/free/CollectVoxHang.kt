/*
 * Mirrors the VOX hang time from authViewModel onto the slider and its millisecond label.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView

internal suspend fun collectVoxHang(
    activity: MainActivity,
    voxHang: SeekBar,
    voxHangVal: TextView,
) {
    with(activity) {
        authViewModel.voxHangMs.collect(VoxHangCollector(voxHang, voxHangVal))
    }
}
