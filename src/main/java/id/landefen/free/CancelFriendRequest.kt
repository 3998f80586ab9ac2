/*
 * Cancels an outgoing friend request through the DM API wrapper and reports the outcome in a
 * toast.
 */
package id.landefen.free

import android.widget.Toast
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.cancelFriendRequest(member: ChannelMember) {
    when (val result = PttManager.dmApiCall { token -> RakomApi.friendCancel(token, member.id) }) {
        is ApiResult.Success -> {
            // The local status becomes NONE only after the server call succeeds; on error the
            // remembered status is left as it was.
            PttManager.rememberFriendshipStatus(member.id, "NONE")
            Toast.makeText(this, "Permintaan pertemanan dibatalkan.", Toast.LENGTH_SHORT).show()
        }
        is ApiResult.Error -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
    }
}
