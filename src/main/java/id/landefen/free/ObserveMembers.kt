package id.landefen.free

/**
 * Suspends while collecting pttViewModel.members into a MembersCollector for this activity.
 */
suspend fun MainActivity.observeMembers() {
    pttViewModel.members.collect(MembersCollector(this))
}
