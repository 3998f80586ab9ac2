/*
 * Collects the channel list into a ChannelInfoCollector for the given dialog views. Its Nothing
 * return means it never returns normally and ends only through cancellation or an exception.
 */
package id.landefen.free

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

suspend fun collectChannelInfo(
    activity: MainActivity, dialog: AlertDialog, ciTitle: TextView, numStr: String,
    descView: TextView, ciLogo: ImageView, ciNumber: TextView, ciPrivate: View, ciPrivateLabel: TextView
): Nothing = activity.pttViewModel.channelsList.collect(ChannelInfoCollector(dialog, activity, ciTitle, numStr, descView, ciLogo, ciNumber, ciPrivate, ciPrivateLabel))
