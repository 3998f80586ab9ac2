/*
 * Publishes a friend event to the _friendEvents flow's collectors.
 */
package id.landefen.free.data

internal suspend fun PttManager.emitFriendEvent(event: PttManager.FriendEvent) {
    _friendEvents.emit(event)
}
