/*
 * Pairs user search results with ban entries, the value ChannelBlacklistCollector receives.
 */
package id.landefen.free

import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ChannelBanEntry

internal fun pairChannelBlacklists(
    admins: List<AdminUserSearchResult>,
    bans: List<ChannelBanEntry>,
) = admins to bans
