package id.landefen.free

/**
 * Suspends while collecting pttViewModel.activeSpeaker into an ActiveSpeakerCollector for this
 * activity.
 */
suspend fun MainActivity.observeActiveSpeaker() {
    pttViewModel.activeSpeaker.collect(ActiveSpeakerCollector(this))
}
