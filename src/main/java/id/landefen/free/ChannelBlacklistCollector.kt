package id.landefen.free

import android.widget.LinearLayout
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ChannelBanEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every emitted admins/bans pair triggers a full dialog rebuild. The container, canEdit and number
 * values stay fixed for this collector's lifetime.
 */
private class ChannelBlacklistCollector(
    private val container: LinearLayout,
    private val canEdit: Boolean,
    private val activity: MainActivity,
    private val number: Int,
) : FlowCollector<Pair<List<AdminUserSearchResult>, List<ChannelBanEntry>>> {
    override suspend fun emit(value: Pair<List<AdminUserSearchResult>, List<ChannelBanEntry>>) {
        val (admins, bans) = value
        rebuildChannelBlacklistDialog(container, canEdit, activity, number, admins, bans)
    }
}
