package id.landefen.free

/**
 * Suspends while collecting; each verification change goes to EmailVerifiedCollector.
 */
internal suspend fun MainActivity.observeEmailVerified() {
    authViewModel.isVerified.collect(EmailVerifiedCollector(this))
}
