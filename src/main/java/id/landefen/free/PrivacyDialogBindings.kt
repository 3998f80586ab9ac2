/*
 * Keeps the privacy dialog's controls in step with authViewModel state: four coroutines launched
 * in the receiving scope each collect one flow and update a switch, the location subtitle, or
 * report a DM failure. The two Ref flags are shared with the caller and are true only while a
 * switch is being set from code.
 */
package id.landefen.free

import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Setup block dari MainActivity.showPrivacyDialog: collectors untuk DM
 * Aktif toggle, Lokasi asli/manual, Hide Message Icon, DM aktif failure toast.
 *
 * syncingDmSwitch + syncingHideMessageIconSwitch dipass by ref.
 */
fun CoroutineScope.bindPrivacyDialogBindings(
    activity: MainActivity,
    syncingDmSwitch: Ref.BooleanRef,
    switchDm: SwitchCompat,
    rowLocation: View,
    syncingHideMessageIconSwitch: Ref.BooleanRef,
    switchHideMessageIcon: SwitchCompat,
) {
    // Observe DM switch state.
    launch {
        activity.authViewModel.dmEnabled.collect { enabled ->
            syncingDmSwitch.element = true
            // The flag is true only for this assignment, so anything reading the shared Ref during
            // it sees a state sync rather than a user change.
            switchDm.isChecked = enabled
            syncingDmSwitch.element = false
        }
    }

    launch {
        // Any mode other than exactly "manual", including an unexpected value, shows the
        // real-location label.
        activity.authViewModel.locationMode.collect { mode ->
            activity.setActionSubtitle(
                rowLocation,
                if (mode == "manual")
                    "Lokasi manual" else "Lokasi asli"
            )
        }
    }

    launch {
        activity.authViewModel.hideMessageButton.collect { hidden ->
            syncingHideMessageIconSwitch.element = true
            switchHideMessageIcon.isChecked = hidden
            syncingHideMessageIconSwitch.element = false
        }
    }

    launch {
        activity.authViewModel.dmEnabledError.collect { err ->
            if (err != null) {
                syncingDmSwitch.element = true
                // On error the switch is set back to the current dmEnabled value.
                switchDm.isChecked = activity.authViewModel.dmEnabled.value
                syncingDmSwitch.element = false
                Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
                // This runs only after the toast, so each non-null error is shown before it is
                // consumed.
                activity.authViewModel.consumeDmEnabledError()
            }
        }
    }
}
