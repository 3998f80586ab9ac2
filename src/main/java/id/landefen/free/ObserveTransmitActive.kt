package id.landefen.free

/**
 * Suspends while collecting pttViewModel.transmitActive into a TransmitActiveCollector for this
 * activity.
 */
suspend fun MainActivity.observeTransmitActive() {
    pttViewModel.transmitActive.collect(TransmitActiveCollector(this))
}
