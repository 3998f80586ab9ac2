package id.landefen.free

internal class MainActivityObservePtt28(
    private val activity: MainActivity,
) {
    /**
     * Reaction messages are handled as they arrive; returns when the flow completes.
     */
    suspend operator fun invoke() {
        activity.pttViewModel.reactionToast.collect(MainActivityObservePtt281(activity))
    }
}
