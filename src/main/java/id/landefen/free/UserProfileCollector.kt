/*
 * Refreshes the activity's header speaker whenever the observed user profile emits.
 */
package id.landefen.free

import id.landefen.free.data.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileCollector(private val activity: MainActivity) : FlowCollector<UserProfile?> {
    /**
     * The profile, including null, goes unused; every emission triggers the refresh.
     */
    override suspend fun emit(profile: UserProfile?) {
        activity.updateHeaderSpeaker()
    }
}
