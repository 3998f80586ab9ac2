/*
 * Feeds live VOX microphone levels from pttViewModel to a VoxLevelCollector, which compares each
 * level against a threshold derived from voxSensVal01.
 */
package id.landefen.free

import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun collectVoxLevel(
    activity: MainActivity,
    voxLevel: ProgressBar,
    voxSensVal01: Ref.FloatRef,
    voxStatus: TextView,
) {
    with(activity) {
        pttViewModel.voxMicLevel.collect(VoxLevelCollector(voxLevel, voxSensVal01, voxStatus))
    }
}
