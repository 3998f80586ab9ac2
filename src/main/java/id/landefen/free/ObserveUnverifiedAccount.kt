package id.landefen.free

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Suspends while collecting; a signed-in account whose email is not verified yet, a new one for
 * example, is asked to verify it.
 */
internal suspend fun MainActivity.observeUnverifiedAccount() {
    combine(authViewModel.loggedInUser, authViewModel.isVerified) { name, verified -> name != null && !verified }
        .distinctUntilChanged()
        .collect { unverified -> if (unverified && !authViewModel.store.getIsVerified()) showVerifyDialog() }
}
