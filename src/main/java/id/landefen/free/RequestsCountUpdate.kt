/*
 * Fetches pending friend requests through PttManager.dmApiCall and writes their count onto the
 * requests button while the dialog still shows.
 */
package id.landefen.free

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.requestsCountUpdate(
    dialog: AlertDialog,
    requestsButton: TextView
) {
    when (val requestsResult = PttManager.dmApiCall { RakomApi.friendRequests(it) }) {
        is ApiResult.Success -> {
            // A missing "request_count" reads as 0 and negatives clamp to 0, so only a positive
            // count relabels the button. For example, 3 gives "Daftar Permintaan (3)".
            val count = requestsResult.data.optInt("request_count", 0).coerceAtLeast(0)
            if (dialog.isShowing && count > 0) {
                requestsButton.text = "Daftar Permintaan ($count)"
            }
        }
        is ApiResult.Error -> Unit
    }
}
