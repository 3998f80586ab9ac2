/*
 * Redraws a blacklist dialog each time a pair of user search results and ban entries is emitted.
 * The collector unpacks each pair and passes it, with the container, edit flag, activity and
 * number it was built with, to the rebuild function, which clears the container so each emission
 * replaces the previous rows.
 */
package id.landefen.free

import android.widget.LinearLayout
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ChannelBanEntry
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelBlacklistCollector(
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

/**
 * The search results not yet banned, each with a ban button when [canEdit], then the channel's
 * blacklist with its reasons.
 */
internal fun rebuildChannelBlacklistDialog(
    container: LinearLayout,
    canEdit: Boolean,
    activity: MainActivity,
    number: Int,
    admins: List<AdminUserSearchResult>,
    bans: List<ChannelBanEntry>,
) {
    container.removeAllViews()
    // Search results whose id is already in the ban list get no row, so a user is never offered
    // for banning twice.
    val banned = bans.map { it.userId }.toSet()
    admins.filter { it.id !in banned }.forEach { u ->
        container.addView(activity.makeRow("${u.name} (${u.code})\n${u.email}",
            if (canEdit) activity.makeBtn("Blokir") { activity.authViewModel.addChannelBan(number, u.id, "") } else null))
    }
    container.addView(activity.makeTv(if (bans.isEmpty()) "Daftar hitam kosong." else "Daftar hitam (${bans.size})", secondary = true))
    // A blank reason adds nothing; otherwise it goes on a second line, so reason "spam" gives
    // "Name (code)\nspam".
    bans.forEach { container.addView(activity.makeTv("${it.name} (${it.code})" + it.reason.ifBlank { null }?.let { r -> "\n$r" }.orEmpty())) }
}
