/*
 * Routes a tap on a channel member by their friendship status. Friends go straight to the direct
 * chat. Pending or absent friendships get a confirm dialog whose action launches the cancel,
 * accept or invite call on the activity's lifecycle scope. Blocked or unrecognised states and
 * lookup errors show a toast. Opening the chat first checks DM access and then passes through the
 * inbox PIN gate before DirectChatActivity starts.
 */
package id.landefen.free

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.data.UserDataStore
import id.landefen.free.net.ApiResult
import kotlinx.coroutines.launch

internal suspend fun MainActivity.openFriendshipOrChat(member: ChannelMember) {
    // The status string is matched exactly, so any value not listed, including a differently cased
    // one, falls to the else toast.
    when (val state = PttManager.friendshipStatus(member.id)) {
        is ApiResult.Success -> when (state.data) {
            "FRIENDS" -> openDirectChat(member)
            "OUTGOING_PENDING" -> DmDialogUi.showConfirm(
                this,
                R.drawable.ic_person,
                "Batalkan permintaan?",
                "Permintaan pertemanan kepada ${member.name} akan dibatalkan.",
                confirmText = "Batalkan Permintaan",
                destructive = true,
            ) { lifecycleScope.launch { cancelFriendRequest(member) } }
            "INCOMING_PENDING" -> DmDialogUi.showConfirm(
                this,
                R.drawable.ic_person,
                "Undangan pertemanan",
                "${member.name} telah mengirim undangan. Terima agar kalian dapat bertukar pesan.",
                confirmText = "Terima",
            ) { lifecycleScope.launch { acceptFriendRequest(member) } }
            "BLOCKED_BY_ME" -> Toast.makeText(this, "Anda memblokir pengguna ini.", Toast.LENGTH_LONG).show()
            "NONE" -> DmDialogUi.showConfirm(
                this,
                R.drawable.ic_person,
                "Tambah teman",
                "Kirim undangan pertemanan kepada ${member.name}? Anda baru dapat mengirim pesan setelah undangan diterima.",
                confirmText = "Kirim Undangan",
            ) { lifecycleScope.launch { sendFriendInvite(member) } }
            // Any other status means direct messages are unavailable for this user
            else -> Toast.makeText(this, "Pesan tidak tersedia untuk pengguna ini.", Toast.LENGTH_LONG).show()
        }
        is ApiResult.Error -> Toast.makeText(this, state.message, Toast.LENGTH_LONG).show()
    }
}

/**
 * Opens the chat with [member] behind the inbox's gates: DM access, then the DM PIN; it opens
 * read-only when the member has direct messages off.
 */
internal suspend fun MainActivity.openDirectChat(member: ChannelMember) {
    val denied = DmAccessGate.denialMessage()
    // A non-null message means access is refused; it is shown and the PIN gate is never reached.
    if (denied != null) {
        Toast.makeText(this, denied, Toast.LENGTH_LONG).show()
        return
    }
    // The chat launch is passed as the callback to the PIN gate in inbox mode, using a store built
    // from the application context.
    dmInboxPinGate(DmInboxActivity.MODE_INBOX, UserDataStore(applicationContext)) {
        DirectChatActivity.open(
            this,
            member.id,
            member.name,
            member.avatarPath,
            authViewModel.isVerified.value,
            true,
            channel,
            false,
            !member.dmEnabled,
        )
    }
}
