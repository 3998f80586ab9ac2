package id.landefen.free

/**
 * Suspends while collecting; every auth state emission goes to AuthResultCollector.
 */
internal suspend fun MainActivity.observeAuthState() {
    authViewModel.authState.collect(AuthResultCollector(this))
}
