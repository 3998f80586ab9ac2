/*
 * On each transmit change, updates the PTT button with the new value, then the TX status, the mute
 * icon using the current muted value, and the barge state.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

class TransmitActiveCollector(
    private val activity: MainActivity,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        activity.updatePttButton(value)
        activity.updateTxStatus()
        activity.updateMuteIcon(activity.pttViewModel.muted.value)
        activity.updateBarge()
    }
}
