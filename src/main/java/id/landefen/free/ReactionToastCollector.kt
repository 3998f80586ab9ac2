/*
 * Shows each non-null reaction text on the activity, then marks it consumed in the view model.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class ReactionToastCollector(
    private val activity: MainActivity,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null values are skipped, so nothing is shown or consumed.
        if (value != null) {
            activity.showReactionToast(value)
            activity.pttViewModel.consumeReactionToast()
        }
    }
}
