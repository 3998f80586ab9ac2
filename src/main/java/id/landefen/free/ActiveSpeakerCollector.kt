/*
 * Refreshes the header speaker on every active-speaker emission, and the speaking indicators only
 * while the user list is shown.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

class ActiveSpeakerCollector(
    private val activity: MainActivity,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        activity.updateHeaderSpeaker()
        if (activity.showUsers) activity.updateSpeakingIndicators()
    }
}
