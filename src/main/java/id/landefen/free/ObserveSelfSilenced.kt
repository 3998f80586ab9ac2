package id.landefen.free

/**
 * Suspends while collecting pttViewModel.selfSilenced into a SelfSilencedCollector for this
 * activity.
 */
suspend fun MainActivity.observeSelfSilenced() {
    pttViewModel.selfSilenced.collect(SelfSilencedCollector(this))
}
