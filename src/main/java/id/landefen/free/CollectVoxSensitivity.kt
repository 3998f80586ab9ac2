/*
 * Collects the VOX sensitivity flow from authViewModel into a VoxSensitivityCollector;
 * voxSensVal01 is a mutable holder whose element VoxLevelCollector reads when computing its
 * threshold.
 */
package id.landefen.free

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Sensitivitas VOX → slider, label dan penanda ambang. */
internal suspend fun collectVoxSensitivity(
    activity: MainActivity,
    voxSensVal01: Ref.FloatRef,
    voxSens: SeekBar,
    voxSensVal: TextView,
    voxThreshLeft: View,
    voxThreshRight: View,
) {
    with(activity) {
        authViewModel.voxSensitivity.collect(
            VoxSensitivityCollector(voxSensVal01, voxSens, voxSensVal, voxThreshLeft, voxThreshRight)
        )
    }
}
