/*
 * Turns the location-required flag into screen actions for a logged-in user. When required, the
 * radio is switched off and the forced location dialog is shown; otherwise the startup auto-start
 * runs.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class LocationRequiredCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(req: Boolean) {
        val name = activity.authViewModel.loggedInUser.value
        // Nothing happens without a logged-in user name.
        if (req && name != null) {
            activity.powerOff()
            activity.setToggleChecked(false)
            activity.showForcedLocationDialog(name)
        } else if (!req && name != null && !activity.startupAutoStartHandled) {
            // The flag is set before starting, so this path auto-starts at most once.
            activity.startupAutoStartHandled = true
            activity.autoStartRadioIfEnabled()
        }
    }
}
