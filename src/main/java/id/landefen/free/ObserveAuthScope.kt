/*
 * Starts the activity's session-related observers on this scope, each in its own coroutine so one
 * collector never holds up another. One block merges two view-model settings with the live
 * transmit state to add or clear the window's keep-screen-on flag. Other blocks copy settings onto
 * the PTT button's visibility, the message button and the hardware-PTT switches.
 */
package id.landefen.free

import android.view.View
import android.view.WindowManager
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeAuthScope(activity: MainActivity) {
    launch { activity.observeLoggedInUser() }
    launch { activity.observeAuthState() }
    launch { activity.observeUserProfile() }
    launch { activity.observeLocationRequired() }
    launch { activity.observeEmailVerified() }
    launch {
        // combine emits only after all three flows have produced a value, then re-runs
        // shouldKeepScreenOn whenever any one of them changes.
        combine(
            activity.authViewModel.keepScreenOn,
            activity.authViewModel.keepScreenOnWhileTalking,
            activity.pttViewModel.transmitActive
        ) { keepOn, txKeepAwake, txKeyed ->
            shouldKeepScreenOn(keepOn, txKeepAwake, txKeyed)
        }.collect { keepAwake ->
            if (keepAwake) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    launch {
        activity.authViewModel.hidePttButton.collect { hide ->
            activity.btnPtt.visibility = if (hide) View.GONE else View.VISIBLE
        }
    }
    launch {
        // The emitted value is ignored; applyMessageButtonState is re-run with the activity's
        // current connected flag on every change.
        activity.authViewModel.hideMessageButton.collect {
            activity.applyMessageButtonState(activity.connected)
        }
    }
    launch {
        activity.authViewModel.hwPttEnabled.collect { enabled ->
            activity.hwPttEnabledValue = enabled
            PttManager.setHwPttEnabled(enabled)
            PttHardwareBridge.setHwEnabled(enabled)
        }
    }
    launch { activity.observeUnverifiedAccount() }
    launch { activity.observeDmEnabledForMessageButton() }
    launch { activity.observeDeviceLoginCandidate() }
    launch { activity.observePublicAnnouncements() }
}
