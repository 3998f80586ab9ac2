/*
 * Routes member-action state updates to MemberActionCollector toasts.
 */
package id.landefen.free

internal suspend fun MainActivity.collectMemberActionState() {
  authViewModel.memberActionState.collect(MemberActionCollector(this))
}
