/*
 * Each emitted string triggers a user profile sync; the string itself is ignored.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileChangedCollector(
    private val activity: MainActivity,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        activity.authViewModel.syncUserProfile()
    }
}
