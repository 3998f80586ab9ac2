/*
 * Shows the open-app preference on its switch, but forces the switch off while the selected
 * hardware key is volume up or down.
 */
package id.landefen.free

import android.view.KeyEvent
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class HwOpenAppCollector(
    private val selectedHwKeycode: Ref.IntRef,
    private val hwOpenAppSwitch: SwitchCompat,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val wantOpenApp = value
        val code = selectedHwKeycode.element
        val volumeKey = code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
        // Example: wantOpenApp true with KEYCODE_VOLUME_DOWN stored gives an unchecked switch; the
        // code is whatever the keycode collector last wrote.
        hwOpenAppSwitch.isChecked = wantOpenApp && !volumeKey
    }
}
