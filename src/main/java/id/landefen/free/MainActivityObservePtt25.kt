package id.landefen.free

internal class MainActivityObservePtt25(
    private val activity: MainActivity,
) {
    /**
     * Each profile change triggers a sync; returns only when the flow completes.
     */
    suspend operator fun invoke() {
        activity.pttViewModel.profileChanged.collect(MainActivityObservePtt251(activity))
    }
}
