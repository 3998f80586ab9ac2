package id.landefen.free

/**
 * Suspends while collecting pttViewModel.dmUnreadTotal into a DmUnreadCollector for this activity.
 */
suspend fun MainActivity.observeDmUnreadTotal() {
    pttViewModel.dmUnreadTotal.collect(DmUnreadCollector(this))
}
