package id.landefen.free

/**
 * Suspends while collecting; every announcement list emission triggers the next-announcement
 * check.
 */
internal suspend fun MainActivity.observePublicAnnouncements() {
    authViewModel.publicAnnouncements.collect(PublicAnnouncementsCollector(this))
}
