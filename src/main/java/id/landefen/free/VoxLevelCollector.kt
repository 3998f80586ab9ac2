/*
 * Turns each mic level into a 0–100 bar value and a sending or silent status, using the threshold
 * derived from the current voxSensVal01.
 */
package id.landefen.free

import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Level mikrofon VOX → bar level dan status kirim/diam terhadap ambang. */
internal class VoxLevelCollector(
    private val voxLevel: ProgressBar,
    private val voxSensVal01: Ref.FloatRef,
    private val voxStatus: TextView,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        val level = value
        // Scales, truncates, then clamps: 0.456 gives 45, 1.3 gives 100, and any negative level
        // gives 0.
        voxLevel.progress = (level * 100f).toInt().coerceIn(0, 100)
        val threshold = MainActivity.voxThresholdOf(voxSensVal01.element)
        // A level exactly equal to the threshold counts as open.
        val open = level >= threshold
        voxStatus.text = if (open) "▶ Mengirim" else "Diam"
        voxStatus.setTextColor(if (open) 0xFF22C55E.toInt() else 0xFF8B919C.toInt())
    }
}
