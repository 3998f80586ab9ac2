/*
 * Rebinds the open channel info dialog each time the channel list emits. It looks up the entry for
 * the activity's current channel and passes it, with the dialog views, to
 * MainActivity.showChannelInfoDialogBind.
 */
package id.landefen.free

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.ChannelInfo
import kotlinx.coroutines.flow.FlowCollector

class ChannelInfoCollector(
    private val dialog: AlertDialog, private val activity: MainActivity, private val ciTitle: TextView,
    private val numStr: String, private val descView: TextView, private val ciLogo: ImageView,
    private val ciNumber: TextView, private val ciPrivate: View, private val ciPrivateLabel: TextView
) : FlowCollector<List<ChannelInfo>> {
    override suspend fun emit(value: List<ChannelInfo>) {
        // Emissions that arrive after the dialog is dismissed are ignored, so hidden views are not
        // rebound.
        if (dialog.isShowing) {
            // meta is null when the current channel is not in the list, and the bind call receives
            // that null as well.
            val meta = value.find { it.number == activity.channel }
            MainActivity.showChannelInfoDialogBind(
                activity, ciTitle, numStr, descView, ciLogo, ciNumber, ciPrivate, ciPrivateLabel, dialog, meta
            )
        }
    }
}
