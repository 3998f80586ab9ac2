package id.landefen.free

import android.widget.LinearLayout
import kotlinx.coroutines.flow.combine

private suspend fun MainActivity.collectChannelMembers(
  container: LinearLayout,
  canEdit: Boolean,
  role: String,
  roleLabel: String,
  number: Int,
) {
  // combine waits until both flows have emitted, then re-emits the latest pair on any change to
  // either.
  combine(authViewModel.userSearchResults, authViewModel.channelMembers) { r, m -> r to m }
    .collect(
      ChannelMembersCollector(
        container, canEdit, this, role, roleLabel, number,
      ),
    )
}
