/*
 * Applies the hardware PTT enabled flag: checks the switch, shows or hides the key-bind row and
 * its divider, then re-evaluates the open-app row.
 */
package id.landefen.free

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class HwPttCollector(
    private val hwPtt: SwitchCompat,
    private val hwBind: View,
    private val hwBindDivider: View,
    private val selectedHwKeycode: Ref.IntRef,
    private val hwOpenApp: View,
    private val hwOpenAppDivider: View,
    private val hwOpenAppSwitch: SwitchCompat,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val enabled = value
        hwPtt.isChecked = enabled
        // GONE rather than INVISIBLE, so when disabled the bind row takes no layout space.
        hwBind.visibility = if (enabled) View.VISIBLE else View.GONE
        hwBindDivider.visibility = if (enabled) View.VISIBLE else View.GONE
        // Runs after the switch and visibility are set, so the refresh receives the
        // already-updated hwPtt.
        MainActivity.refreshHwOpenAppUi(
            hwPtt, selectedHwKeycode,
            hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch,
        )
    }
}
