/*
 * Looks up a channel member's friendship status and updates the friend-action and poke buttons of
 * a dialog to match.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

internal suspend fun MainActivity.friendActionUpdate(
    member: ChannelMember,
    dialog: AlertDialog,
    friendActionButton: TextView,
    activity: MainActivity,
    pokeButton: TextView
) {
    when (val friendshipResult = PttManager.friendshipStatus(member.id)) {
        is ApiResult.Success -> {
            // The dialog may have closed while the suspending call ran, so views are only touched
            // while it still shows.
            if (dialog.isShowing) {
                friendActionButton.text = activity.friendshipActionLabel(friendshipResult.data)
                // Either blocked status disables the button. Every other status, including unknown
                // ones, leaves it enabled.
                friendActionButton.isEnabled = friendshipResult.data !=
                    "BLOCKED_BY_ME" && friendshipResult.data != "BLOCKED_BY_PEER"
                pokeButton.visibility = if (friendshipResult.data ==
                    "FRIENDS"
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
        is ApiResult.Error -> {
            if (dialog.isShowing) {
                // On failure the button falls back to the fixed add-friend label and is enabled.
                // The poke button is left unchanged.
                friendActionButton.text = "Tambahkan sebagai Teman"
                friendActionButton.isEnabled = true
            }
        }
    }
}
