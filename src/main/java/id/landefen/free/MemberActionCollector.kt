/*
 * Shows each member-action message as a short toast.
 */
package id.landefen.free

import android.widget.Toast
import id.landefen.free.data.AdminChannelActionState
import kotlinx.coroutines.flow.FlowCollector

class MemberActionCollector(
  private val activity: MainActivity,
) : FlowCollector<AdminChannelActionState> {
  override suspend fun emit(st: AdminChannelActionState) {
    // After the toast, the view model is told the message was consumed; a null message does
    // nothing.
    st.message?.let {
      Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
      activity.authViewModel.consumeMemberActionMessage()
    }
  }
}
