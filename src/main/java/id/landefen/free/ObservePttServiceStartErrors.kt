/*
 * Handles PTT service start failures: each non-null error cancels the pending radio start and
 * resets the power intent and toggle to the actual connection state.
 */
package id.landefen.free

import android.widget.Toast
import id.landefen.free.data.PttManager

internal suspend fun observePttServiceStartErrors(activity: MainActivity) {
    PttManager.serviceStartError.collect { msg ->
        if (msg != null) {
            activity.pendingRadioStart = false
            activity.powerIntent = activity.connected
            activity.setToggleChecked(activity.connected)
            // The error is shown as a toast and then consumed.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            PttManager.consumeServiceStartError()
        }
    }
}
