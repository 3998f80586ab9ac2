package id.landefen.free

/**
 * Amati permintaan kunci kanal.
 * Membuka dialog kunci kanal.
 */
class ChannelKeyRequestObserver(private val activity: MainActivity) {
    suspend operator fun invoke() {
        // The call returns only after the flow completes or the coroutine is cancelled.
        activity.pttViewModel.channelKeyRequest.collect(ChannelKeyRequestCollector(activity))
    }
}
