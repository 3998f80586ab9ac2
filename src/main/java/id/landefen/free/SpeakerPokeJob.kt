package id.landefen.free

import android.app.Dialog
import android.widget.LinearLayout

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult

/**
 * Async friendship check that decides whether to add the "Colek" poke
 * action button to a speaker bottom sheet.
 */
internal suspend fun speakerPokeJob(
    currentMember: ChannelMember,
    sheet: Dialog,
    activity: MainActivity,
    actionContainer: LinearLayout,
) {
    when (val statusRes = PttManager.friendshipStatus(currentMember.id)) {
        is ApiResult.Success -> {
            // The friendship request is async, so the sheet may be closed by now; the button is
            // only added for an exact "FRIENDS" status.
            if (statusRes.data == "FRIENDS" && sheet.isShowing) {
                MainActivity.addActionIcon(
                    actionContainer,
                    activity,
                    "👆",
                    "Colek"
                ) {
                    // Closing the sheet after poking stops the same poke from being sent twice.
                    activity.pttViewModel.pokeUser(currentMember.id)
                    sheet.dismiss()
                }
            }
        }
        is ApiResult.Error -> {
            // Silently ignore errors for optional friendship check
        }
    }
}
