/*
 * Suspends while collecting user profile updates, passing each emitted value to
 * UserProfileCollector.
 */
package id.landefen.free

internal suspend fun MainActivity.observeUserProfile() {
    authViewModel.userProfile.collect(UserProfileCollector(this))
}
