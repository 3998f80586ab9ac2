/*
 * Collects the hardware PTT enabled flag from authViewModel into a HwPttCollector, which sets the
 * switch and the bind row's visibility; the selectedHwKeycode box is passed along only so the
 * open-app row can be re-evaluated.
 */
package id.landefen.free

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

/** Saklar tombol HW PTT → visibilitas bind/divider + refresh buka-aplikasi. */
internal suspend fun collectHwPtt(
    activity: MainActivity,
    hwPtt: SwitchCompat,
    hwBind: View,
    hwBindDivider: View,
    selectedHwKeycode: Ref.IntRef,
    hwOpenApp: View,
    hwOpenAppDivider: View,
    hwOpenAppSwitch: SwitchCompat,
) {
    with(activity) {
        authViewModel.hwPttEnabled.collect(
            HwPttCollector(
                hwPtt, hwBind, hwBindDivider, selectedHwKeycode,
                hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch,
            )
        )
    }
}
