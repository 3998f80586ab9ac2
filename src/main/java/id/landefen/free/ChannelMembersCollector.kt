/*
 * Unpacks each combined pair of user-search results and channel members. It then hands both lists,
 * with the fixed dialog settings, to MainActivity.showChannelMembersDialogRebuild.
 */
package id.landefen.free

import android.widget.LinearLayout
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ChannelMemberEntry
import kotlinx.coroutines.flow.FlowCollector

class ChannelMembersCollector(
  private val container: LinearLayout,
  private val canEdit: Boolean,
  private val activity: MainActivity,
  private val role: String,
  private val roleLabel: String,
  private val number: Int,
) : FlowCollector<Pair<List<AdminUserSearchResult>, List<ChannelMemberEntry>>> {
  override suspend fun emit(pair: Pair<List<AdminUserSearchResult>, List<ChannelMemberEntry>>) {
    // r holds the search results and m the current members, in the order the pair was built
    // upstream.
    val (r, m) = pair
    MainActivity.showChannelMembersDialogRebuild(
      container, canEdit, activity, role, roleLabel, number, r, m,
    )
  }
}
