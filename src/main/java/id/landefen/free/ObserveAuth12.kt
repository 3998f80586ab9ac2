package id.landefen.free

/**
 * Suspends for as long as the flow emits; each candidate goes to ObserveAuth12Collector.
 */
internal suspend fun MainActivity.observeAuth12() {
    authViewModel.deviceLoginCandidate.collect(ObserveAuth12Collector(this))
}
