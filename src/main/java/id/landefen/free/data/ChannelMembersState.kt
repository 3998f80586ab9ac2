package id.landefen.free.data

import id.landefen.free.net.ChannelMemberEntry

/**
 * One role's member list of a channel as the members dialog shows it; error is null unless the last
 * load failed.
 */
data class ChannelMembersState(
    val members: List<ChannelMemberEntry> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
