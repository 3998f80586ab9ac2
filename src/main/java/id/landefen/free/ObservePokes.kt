package id.landefen.free

/**
 * Suspends while collecting pttViewModel.pokes into a PokesCollector for this activity.
 */
suspend fun MainActivity.observePokes() {
    pttViewModel.pokes.collect(PokesCollector(this))
}
