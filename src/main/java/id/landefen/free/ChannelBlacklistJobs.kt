/*
 * Starts two coroutines in the caller's scope for the channel blacklist view: one renders paired
 * search results and bans into the container, and the other toasts action messages.
 */
package id.landefen.free

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

fun CoroutineScope.launchChannelBlacklistJobs(
    activity: MainActivity,
    container: LinearLayout,
    canEdit: Boolean,
    number: Int
) {
    // Combine user search results with channel bans and render them
    launch {
        // combine waits until both flows have emitted once, then pairs the latest values again
        // whenever either one changes.
        val combinedFlow = combine(
            activity.authViewModel.userSearchResults,
            activity.authViewModel.channelBans,
            ::pairChannelBlacklists
        )
        combinedFlow.collect(ChannelBlacklistCollector(container, canEdit, activity, number))
    }
    
    launch {
        activity.authViewModel.memberActionState.collect(ChannelBlacklistActionCollector(activity))
    }
}
