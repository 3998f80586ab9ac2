/*
 * Connects the PTT view model's latencyMs flow to a LatencyCollector that is bound to the same
 * activity.
 */
package id.landefen.free

internal class LatencyObserver(
    private val activity: MainActivity,
) {
    /**
     * Latency values go to the activity; returns only when the flow completes.
     */
    suspend operator fun invoke() {
        activity.pttViewModel.latencyMs.collect(LatencyCollector(activity))
    }
}
