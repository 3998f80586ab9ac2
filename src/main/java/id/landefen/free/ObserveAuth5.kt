package id.landefen.free

/**
 * Suspends while collecting; each verification change goes to ObserveAuth5Collector.
 */
internal suspend fun MainActivity.observeAuth5() {
    authViewModel.isVerified.collect(ObserveAuth5Collector(this))
}
