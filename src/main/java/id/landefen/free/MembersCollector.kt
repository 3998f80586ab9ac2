/*
 * Stores each new member list on the activity, then refreshes the role badge, the user count, the
 * user list and the header speaker.
 */
package id.landefen.free

import id.landefen.free.data.ChannelMember
import kotlinx.coroutines.flow.FlowCollector

class MembersCollector(
    private val activity: MainActivity,
) : FlowCollector<List<ChannelMember>> {

    override suspend fun emit(value: List<ChannelMember>) {
        activity.members = value
        activity.updateDeviceRoleBadge()
        // The count label changes only while connected, so any other state keeps its previous
        // text.
        if (activity.connected) activity.userCount.text = value.size.toString()
        if (activity.showUsers) activity.populateUserListDebounced()
        activity.updateHeaderSpeaker()
    }
}
