package id.landefen.free

/**
 * Suspends while collecting; every profile emission, including null, refreshes the header.
 */
internal suspend fun MainActivity.observeAuth3() {
    authViewModel.userProfile.collect(ObserveAuth3Collector(this))
}
