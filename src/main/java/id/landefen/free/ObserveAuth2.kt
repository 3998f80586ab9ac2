package id.landefen.free

/**
 * Suspends while collecting; every auth state emission goes to ObserveAuth2Collector.
 */
internal suspend fun MainActivity.observeAuth2() {
    authViewModel.authState.collect(ObserveAuth2Collector(this))
}
