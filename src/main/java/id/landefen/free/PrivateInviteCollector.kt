/*
 * Forwards each non-null private conversation invite from a flow to the activity's invite dialog;
 * null values are ignored.
 */
package id.landefen.free

import id.landefen.free.data.PrivateConversationInvite
import kotlinx.coroutines.flow.FlowCollector

class PrivateInviteCollector(private val activity: MainActivity) : FlowCollector<PrivateConversationInvite?> {
    override suspend fun emit(value: PrivateConversationInvite?) {
        if (value != null) {
            activity.showPrivateInviteDialog(value)
        }
    }
}
