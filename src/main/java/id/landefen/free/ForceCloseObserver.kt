/*
 * Collects force-close values with a ForceCloseCollector until the flow ends or the caller is
 * cancelled.
 */
package id.landefen.free

/**
 * Amati sinyal force-close.
 */
class ForceCloseObserver(private val activity: MainActivity) {
    suspend operator fun invoke() {
        activity.pttViewModel.forceClose.collect(ForceCloseCollector(activity))
    }
}
