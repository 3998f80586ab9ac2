/*
 * Alerts the user to a new direct message with a tone, vibration and notification, but only if DM
 * notifications are enabled and posting is permitted.
 */
package id.landefen.free.data

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal suspend fun PttManager.notifyDmMessage(peerId: Int, peerName: String, body: String, messageType: String) {
    // On Android 13 and later POST_NOTIFICATIONS must be granted at runtime, and a null appContext
    // counts as not granted.
    val canNotify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val ctx = appContext
        ctx != null && ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
    val notificationsEnabled = store.getDmNotificationsEnabled()
    if (!notificationsEnabled || !canNotify) return
    audio.playInboxTone()
    vibrateNotification()
    showDmNotification(
        peerId = peerId,
        peerName = peerName,
        messageText = body,
        messageType = messageType,
        pinEnabled = store.isDmPinEnabled(),
    )
}
