package id.landefen.free

/**
 * Suspends while memberActionState is collected, turning its messages into toasts.
 */
private suspend fun MainActivity.collectMemberActionState() {
  authViewModel.memberActionState.collect(MemberActionCollector(this))
}
