/*
 * Sends a friend invite to a channel member, stores the status the server returns and reports the
 * outcome in a toast.
 */
package id.landefen.free

import android.widget.Toast

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun MainActivity.sendFriendInvite(m: ChannelMember) {
    val invited = PttManager.dmApiCall { token -> RakomApi.friendInvite(token, m.id) }
    when (invited) {
        is ApiResult.Success -> {
            // Stored as returned; only an exact FRIENDS reads as an immediate friendship, and any
            // other value reports a sent invite.
            PttManager.rememberFriendshipStatus(m.id, invited.data)
            val text = if (invited.data == "FRIENDS") {
                "Sekarang kalian berteman."
            } else {
                "Undangan pertemanan terkirim."
            }
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }

        is ApiResult.Error -> Toast.makeText(this, invited.message, Toast.LENGTH_LONG).show()
    }
}
