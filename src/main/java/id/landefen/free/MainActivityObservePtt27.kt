package id.landefen.free

internal class MainActivityObservePtt27(
    private val activity: MainActivity,
) {
    /**
     * Messages are shown as they arrive; returns only when the flow completes.
     */
    suspend operator fun invoke() {
        activity.pttViewModel.toast.collect(MainActivityObservePtt271(activity))
    }
}
