/*
 * Drives the channel members panel. collectChannelMembers merges search results and members into
 * one stream for ChannelMembersCollector. channelMembersJob launches two coroutines in the given
 * scope: one redraws the container from the members state, and the other toasts member-action
 * errors. The retry and remove buttons call authViewModel, and any state it then publishes is
 * redrawn by the first coroutine.
 */
package id.landefen.free

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import id.landefen.free.net.ChannelMemberEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal suspend fun MainActivity.collectChannelMembers(
  container: LinearLayout,
  canEdit: Boolean,
  role: String,
  roleLabel: String,
  number: Int,
) {
  // combine waits until both flows have emitted once, then re-emits the latest pair whenever
  // either one changes.
  combine(authViewModel.userSearchResults, authViewModel.channelMembers) { r, m -> r to m }
    .collect(
      ChannelMembersCollector(
        container, canEdit, this, role, roleLabel, number,
      ),
    )
}

internal fun CoroutineScope.channelMembersJob(
    activity: MainActivity,
    container: LinearLayout,
    canEdit: Boolean,
    role: String,
    roleLabel: String,
    number: Int
) {
    launch {
        // Each state clears the container first, so rows from the previous state don't pile up.
        activity.authViewModel.channelMembersState.collect { st ->
            container.removeAllViews()
            // Branch order matters: an empty list that is loading shows the loading text even when
            // error is set, and a non-empty list shows its rows whatever loading or error say.
            when {
                st.members.isEmpty() && st.isLoading -> {
                    container.addView(
                        activity.makeTv(
                            "Memuat ${roleLabel.lowercase()}...",
                            secondary = true
                        )
                    )
                }
                st.members.isEmpty() && st.error != null -> {
                    container.addView(activity.makeCanonicalStateTv("Memuat data", st.error))
                    container.addView(
                        activity.makeBtn("Coba Lagi") {
                            activity.authViewModel.loadMembers(number, role, roleLabel)
                        }
                    )
                }
                st.members.isEmpty() -> {
                    container.addView(
                        activity.makeTv("Belum ada ${roleLabel.lowercase()}.", secondary = true)
                    )
                }
                else -> {
                    // Row text example: name A, adminRank 2, blank email and code C1 give "A #2",
                    // a line break, then "C1"; a null rank adds nothing.
                    st.members.forEach { user ->
                        container.addView(memberRow(activity = activity, canEdit = canEdit, channelNumber = number, channelRole = role, roleLabel = roleLabel, user = user))
                    }
                }
            }
        }
    }
    launch {
        // Only messages flagged as errors are toasted here; other messages pass silently.
        activity.authViewModel.channelMemberActionState.collect { st ->
            if (st.message != null && st.isError) {
                Toast.makeText(activity, st.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

}

/** One member of [channelRole]: name, admin rank and email or code, with a remove button when [canEdit]. */
internal fun memberRow(
    activity: MainActivity,
    canEdit: Boolean,
    channelNumber: Int,
    channelRole: String,
    roleLabel: String,
    user: ChannelMemberEntry
): View = activity.makeRow(
    "${user.name}${user.adminRank?.let { " #$it" }.orEmpty()}\n${user.email.ifBlank { user.code }}",
    if (canEdit) activity.makeBtn("Hapus") {
        activity.authViewModel.removeChannelMember(channelNumber, user.userId, channelRole, roleLabel)
    } else null
)
