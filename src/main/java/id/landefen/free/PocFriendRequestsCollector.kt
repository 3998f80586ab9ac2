/*
 * Shows pocFriendRequests only when the emitted count is above zero; zero or a negative count sets
 * it to GONE.
 */
package id.landefen.free

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class PocFriendRequestsCollector(
    private val activity: MainActivity,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        activity.pocFriendRequests.visibility =
            if (value > 0) View.VISIBLE else View.GONE
    }
}
