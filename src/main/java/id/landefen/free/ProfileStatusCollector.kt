/*
 * Shows admin channel action messages in the profile dialog's status label, and also as a short
 * toast when the message is not an error.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import android.widget.Toast

import id.landefen.free.data.AdminChannelActionState

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileStatusCollector(
    private val status: TextView,
    private val activity: MainActivity,
) : FlowCollector<AdminChannelActionState> {

    override suspend fun emit(value: AdminChannelActionState) {
        if (value.message != null) {
            status.text = value.message
            status.visibility = View.VISIBLE
            // Error messages appear only in the label; consumeAdminChannelMessage is called in
            // both cases.
            if (!value.isError) {
                Toast.makeText(activity, value.message, Toast.LENGTH_SHORT).show()
            }
            activity.authViewModel.consumeAdminChannelMessage()
        }
    }
}
