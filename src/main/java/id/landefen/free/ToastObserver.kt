/*
 * Suspends collecting toast messages, passing each one to a ToastCollector for display.
 */
package id.landefen.free

internal class ToastObserver(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        activity.pttViewModel.toast.collect(ToastCollector(activity))
    }
}
