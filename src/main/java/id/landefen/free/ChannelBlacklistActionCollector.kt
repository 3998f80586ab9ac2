/*
 * Shows each member-action message once as a short Toast.
 */
package id.landefen.free

import android.widget.Toast
import id.landefen.free.data.AdminChannelActionState
import kotlinx.coroutines.flow.FlowCollector

class ChannelBlacklistActionCollector(
    private val activity: MainActivity
) : FlowCollector<AdminChannelActionState> {
    override suspend fun emit(value: AdminChannelActionState) {
        value.message?.let { msg ->
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            // Clearing the message after showing it keeps a later state emission from toasting the
            // same text again.
            activity.authViewModel.consumeMemberActionMessage()
        }
    }
}
