/*
 * Collects profile-change events into a ProfileChangedCollector, suspending until the flow ends or
 * the caller is cancelled.
 */
package id.landefen.free

internal class ProfileChangedObserver(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        activity.pttViewModel.profileChanged.collect(ProfileChangedCollector(activity))
    }
}
