/*
 * On each self-silenced change, redraws the PTT button from the current transmitActive value, not
 * from the emitted flag.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

class SelfSilencedCollector(
    private val activity: MainActivity,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        activity.updatePttButton(activity.pttViewModel.transmitActive.value)
    }
}
