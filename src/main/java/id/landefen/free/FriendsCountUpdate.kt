/*
 * Fetches the friends list through PttManager.dmApiCall and shows its size on the friends button
 * while the dialog is still open.
 */
package id.landefen.free

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.friendsCountUpdate(
    dialog: AlertDialog,
    friendsButton: TextView
) {
    when (val listResult = PttManager.dmApiCall { RakomApi.friendsList(it) }) {
        is ApiResult.Success -> {
            // A missing "items" array counts as 0. A zero count or an error leaves the button text
            // unchanged.
            val count = (listResult.data.optJSONArray("items")?.length() ?: 0).coerceAtLeast(0)
            if (dialog.isShowing && count > 0) {
                friendsButton.text = "Daftar Teman ($count)"
            }
        }
        is ApiResult.Error -> Unit
    }
}
