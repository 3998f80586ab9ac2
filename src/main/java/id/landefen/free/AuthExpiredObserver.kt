/*
 * Collects pttViewModel.authExpired in the caller's coroutine and hands every value to an
 * AuthExpiredCollector for the activity.
 */
package id.landefen.free

internal class AuthExpiredObserver(
    private val activity: MainActivity,
) {
    /**
     * Auth expiry is handled as signalled; returns only when the flow completes.
     */
    suspend operator fun invoke() {
        activity.pttViewModel.authExpired.collect(AuthExpiredCollector(activity))
    }
}
