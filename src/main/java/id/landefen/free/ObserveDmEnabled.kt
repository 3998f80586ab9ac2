package id.landefen.free

import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

private suspend fun observeDmEnabled(
    activity: MainActivity,
    syncingDmSwitch: Ref.BooleanRef,
    switchDm: SwitchCompat,
) {
    activity.authViewModel.dmEnabled.collect { enabled ->
        // Flag the programmatic change so the switch listener can ignore it
        syncingDmSwitch.element = true
        switchDm.isChecked = enabled
        // Cleared right after the assignment so that later toggles by the user are handled by the
        // listener again.
        syncingDmSwitch.element = false
    }
}
