/*
 * Suspends collecting talkElapsedMs, handing each value to a TalkTimerCollector.
 */
package id.landefen.free

internal class TalkTimerObserver(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        activity.pttViewModel.talkElapsedMs.collect(TalkTimerCollector(activity))
    }
}
