package id.landefen.free

/**
 * Suspends while collecting; every announcement list emission triggers the next-announcement
 * check.
 */
internal suspend fun MainActivity.observeAuth13() {
    authViewModel.publicAnnouncements.collect(ObserveAuth13Collector(this))
}
