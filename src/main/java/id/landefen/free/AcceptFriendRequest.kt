/*
 * Accepts a member's friend request through the direct-message API; on success it records the
 * friendship and opens a chat with that member, otherwise it shows the error message in a long
 * toast.
 */
package id.landefen.free

import android.widget.Toast

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun MainActivity.acceptFriendRequest(m: ChannelMember) {
    val accepted = PttManager.dmApiCall { token -> RakomApi.dmAcceptRequest(token, m.id) }
    when (accepted) {
        is ApiResult.Success -> {
            PttManager.rememberFriendshipStatus(m.id, "FRIENDS")
            openDirectChat(m)
        }

        is ApiResult.Error -> Toast.makeText(this, accepted.message, Toast.LENGTH_LONG).show()
    }
}
