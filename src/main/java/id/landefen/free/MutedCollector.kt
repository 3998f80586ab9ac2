/*
 * On each mute change, updates the mute icon and redraws the PTT button with the current
 * transmitActive value.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

class MutedCollector(
    private val activity: MainActivity,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        activity.updateMuteIcon(value)
        activity.updatePttButton(activity.pttViewModel.transmitActive.value)
        // The user list is rebuilt only while it is shown.
        if (activity.showUsers) activity.populateUserListDebounced()
    }
}
