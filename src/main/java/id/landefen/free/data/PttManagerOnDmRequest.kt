/*
 * Posts a DM request notification with empty text when DM notifications are enabled; unlike
 * messages, it plays no tone, vibrates nothing and checks no permission.
 */
package id.landefen.free.data

internal suspend fun PttManager.notifyDmRequest(peerId: Int, peerName: String) {
    val notificationsEnabled = store.getDmNotificationsEnabled()
    if (!notificationsEnabled) return
    showDmNotification(
        peerId = peerId,
        peerName = peerName,
        messageText = "",
        messageType = "request",
        pinEnabled = store.isDmPinEnabled(),
    )
}
