/*
 * Rebuilds the user list when private conversation membership changes, but only while the list is
 * shown.
 */
package id.landefen.free

internal suspend fun observePttPrivateMembers(activity: MainActivity) {
    activity.pttViewModel.privateConversationMemberIds.collect {
        if (activity.showUsers) {
            activity.lastUserListSig = emptyList()
            activity.populateUserListDebounced()
        }
    }
}
