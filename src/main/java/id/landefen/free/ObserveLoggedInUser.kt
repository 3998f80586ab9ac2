package id.landefen.free

import kotlinx.coroutines.flow.onEach

/**
 * Suspends while collecting; the signed-in name goes to the header, and while no one is signed in
 * the login dialog is shown.
 */
internal suspend fun MainActivity.observeLoggedInUser() {
    authViewModel.loggedInUser
        .onEach { name -> if (name == null) showLoginDialog() else loginDialog?.dismiss() }
        .collect(ProfileNameCollector(findViewById(R.id.userName)))
}
