package id.landefen.free

/**
 * Suspends for as long as the flow emits; each candidate goes to DeviceLoginCandidateCollector.
 */
internal suspend fun MainActivity.observeDeviceLoginCandidate() {
    authViewModel.deviceLoginCandidate.collect(DeviceLoginCandidateCollector(this))
}
