package id.landefen.free

/**
 * Amati perintah pembaruan versi aplikasi.
 */
class UpdateRequiredObserver(private val activity: MainActivity) {
    suspend operator fun invoke() {
        // Collection suspends this coroutine, so this observer must run beside the other
        // observers.
        activity.pttViewModel.updateRequired.collect(UpdateRequiredCollector(activity))
    }
}
