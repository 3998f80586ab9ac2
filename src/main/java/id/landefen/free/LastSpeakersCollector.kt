/*
 * Fills the last-speaker line of the channel info dialog from a map of channel numbers to recent
 * speakers, but only while the dialog is showing.
 */
package id.landefen.free

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.PttManager
import kotlinx.coroutines.flow.FlowCollector

class LastSpeakersCollector(private val dialog: AlertDialog, private val activity: MainActivity, private val lastPttView: TextView) : FlowCollector<Map<Int, List<PttManager.LastSpeaker>>> {
    override suspend fun emit(value: Map<Int, List<PttManager.LastSpeaker>>) {
        if (dialog.isShowing) {
            val speakers = value[activity.channel]
            // A missing or empty list for the channel leaves the view unchanged, so the earlier
            // text stays.
            if (speakers != null && speakers.isNotEmpty()) MainActivity.showChannelInfoDialogRenderLastPtt(lastPttView, speakers)
        }
    }
}
