/*
 * Passes each unread direct-message total, with the current connected flag, to
 * applyMessageButtonState.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

class DmUnreadCollector(
    private val activity: MainActivity,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        activity.applyMessageButtonState(activity.connected, value)
    }
}
