package id.landefen.free

/**
 * Suspends while collecting; each locationRequired change goes to LocationRequiredCollector.
 */
internal suspend fun MainActivity.observeLocationRequired() {
    authViewModel.locationRequired.collect(LocationRequiredCollector(this))
}
