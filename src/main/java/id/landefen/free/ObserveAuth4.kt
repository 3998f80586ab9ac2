package id.landefen.free

/**
 * Suspends while collecting; each locationRequired change goes to ObserveAuth4Collector.
 */
internal suspend fun MainActivity.observeAuth4() {
    authViewModel.locationRequired.collect(ObserveAuth4Collector(this))
}
