package id.landefen.free

import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sensitivitas VOX → ref bersama, slider, label, dan penanda ambang: the two views split the level
 * bar's row at the threshold the sensitivity gives.
 */
internal class VoxSensitivityCollector(
    private val voxSensVal01: Ref.FloatRef,
    private val voxSens: SeekBar,
    private val voxSensVal: TextView,
    private val voxThreshLeft: View,
    private val voxThreshRight: View,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        val sens = value.coerceIn(0f, 1f)
        voxSensVal01.element = sens
        voxSens.progress = (sens * 100f).toInt()
        voxSensVal.text = "${(sens * 100f).toInt()}%"
        val threshold = MainActivity.voxThresholdOf(sens)
        (voxThreshLeft.layoutParams as? LinearLayout.LayoutParams)?.weight = threshold
        (voxThreshRight.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f - threshold
        voxThreshLeft.requestLayout()
    }
}
