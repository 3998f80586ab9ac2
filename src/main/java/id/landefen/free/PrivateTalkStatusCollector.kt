/*
 * Shows admin channel action messages in a dialog's status label.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import id.landefen.free.data.AdminChannelActionState

import kotlinx.coroutines.flow.FlowCollector

internal class PrivateTalkStatusCollector(
    private val status: TextView,
    private val activity: MainActivity,
) : FlowCollector<AdminChannelActionState> {

    override suspend fun emit(value: AdminChannelActionState) {
        // A null message leaves the label untouched; a non-null one is shown, then
        // consumeAdminChannelMessage is called on the view model.
        if (value.message != null) {
            status.text = value.message
            status.visibility = View.VISIBLE
            activity.authViewModel.consumeAdminChannelMessage()
        }
    }
}
