package id.landefen.free

/**
 * Amati undangan percakapan privat (PM) masuk.
 * Menampilkan dialog undangan PM.
 */
class PrivateInviteObserver(private val activity: MainActivity) {
    suspend operator fun invoke() {
        // This suspends while collecting, so it needs its own coroutine.
        activity.pttViewModel.privateConversationInvite.collect(PrivateInviteCollector(activity))
    }
}
