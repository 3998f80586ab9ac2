/*
 * Applies a VOX hang time in milliseconds to the slider and its label.
 */
package id.landefen.free

import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector

internal class VoxHangCollector(
    private val voxHang: SeekBar,
    private val voxHangVal: TextView,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val ms = value
        // Only the slider is clamped: 4500 gives progress 3000, but the label still reads 4500 ms.
        voxHang.progress = ms.coerceIn(0, 3000)
        voxHangVal.text = "$ms ms"
    }
}
