/*
 * Collects the hardware PTT keycode flow from the activity's authViewModel into a
 * HwKeycodeCollector, which stores each code in the shared selectedHwKeycode box and refreshes the
 * bind title and open-app row.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

internal suspend fun collectHwKeycode(
    activity: MainActivity,
    selectedHwKeycode: Ref.IntRef,
    hwBindTitle: TextView,
    hwPtt: SwitchCompat,
    hwOpenApp: View,
    hwOpenAppDivider: View,
    hwOpenAppSwitch: SwitchCompat,
) {
    with(activity) {
        authViewModel.hwPttKeycode.collect(
            HwKeycodeCollector(
                selectedHwKeycode, hwBindTitle, hwPtt,
                hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch,
            )
        )
    }
}
