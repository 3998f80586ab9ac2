/*
 * Reacts to each hardware PTT keycode by storing it in the shared selectedHwKeycode box, showing
 * its label in the bind title, then re-evaluating the open-app row.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import id.landefen.free.data.PttHardwareBridge
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class HwKeycodeCollector(
    private val selectedHwKeycode: Ref.IntRef,
    private val hwBindTitle: TextView,
    private val hwPtt: SwitchCompat,
    private val hwOpenApp: View,
    private val hwOpenAppDivider: View,
    private val hwOpenAppSwitch: SwitchCompat,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val code = value
        // Written before the refresh below so that refreshHwOpenAppUi, and later
        // HwOpenAppCollector emissions, read this code rather than the previous one.
        selectedHwKeycode.element = code
        hwBindTitle.text = "Tombol: " + PttHardwareBridge.keyLabel(code)
        MainActivity.refreshHwOpenAppUi(
            hwPtt, selectedHwKeycode,
            hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch,
        )
    }
}
