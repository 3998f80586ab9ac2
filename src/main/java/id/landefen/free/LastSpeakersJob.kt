/*
 * Collects the last-speakers flow into a LastSpeakersCollector and never returns normally.
 */
package id.landefen.free

import android.widget.TextView
import androidx.appcompat.app.AlertDialog

suspend fun collectLastSpeakers(activity: MainActivity, dialog: AlertDialog, lastPttView: TextView): Nothing =
    activity.pttViewModel.lastSpeakers.collect(LastSpeakersCollector(dialog, activity, lastPttView))
