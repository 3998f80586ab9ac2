/*
 * Opens a direct chat from an inbox conversation after two gates. The first is DmAccessGate's
 * refusal, which system conversations skip; the second is the DM PIN, asked for outside inbox
 * mode.
 */
package id.landefen.free

import android.widget.Toast

internal suspend fun DmInboxActivity.openChatChecked(c: DmInboxActivity.Conv) {
    // Percakapan sistem selalu diizinkan.
    val denied = if (c.isSystem) null else DmAccessGate.denialMessage()
    // A non-null message means access is refused; show it and stop.
    if (denied != null) {
        Toast.makeText(this@openChatChecked, denied, Toast.LENGTH_LONG).show()
        return
    }
    // A local function, so both branches at the end open exactly the same chat, either at once or
    // after the PIN.
    fun go() {
        // Final flag opens read-only when a non-system peer cannot be messaged.
        DirectChatActivity.open(
            this@openChatChecked,
            c.peerId,
            c.peerName,
            c.peerAvatar,
            isVerified,
            c.online,
            c.channel,
            c.isSystem,
            !c.isSystem && !c.canMessage,
        )
    }
    // Mode inbox langsung dibuka; mode lain minta DM PIN dulu.
    if (listMode == "inbox") go() else requireDmPinThen { go() }
}
