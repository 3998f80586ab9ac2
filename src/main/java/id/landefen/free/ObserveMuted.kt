package id.landefen.free

/**
 * Suspends while collecting pttViewModel.muted into a MutedCollector for this activity.
 */
suspend fun MainActivity.observeMuted() {
    pttViewModel.muted.collect(MutedCollector(this))
}
