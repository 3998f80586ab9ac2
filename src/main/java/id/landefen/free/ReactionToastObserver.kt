/*
 * Suspends while passing every reaction-toast value to a ReactionToastCollector bound to the same
 * activity.
 */
package id.landefen.free

internal class ReactionToastObserver(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        activity.pttViewModel.reactionToast.collect(ReactionToastCollector(activity))
    }
}
