/*
 * Checks channel limits that depend on the member's current role, then shows or hides the capacity
 * button and membership header. Channel details and roster are fetched one after the other, and
 * both fetches must succeed.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttManager
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.speakerCapacityCheck(
    dialog: AlertDialog,
    member: ChannelMember,
    capacityButton: TextView?,
    membershipHeader: TextView,
    targetHasMembership: Boolean,
    currentChannel: Int
) {
    val channelDetailResult = PttManager.dmApiCall { RakomApi.getChannel(it, currentChannel) }
    val rosterResult = PttManager.dmApiCall { RakomApi.getChannelRoster(it, currentChannel) }
    // A failed fetch or a closed dialog returns early, leaving both views as they were.
    if (!dialog.isShowing || channelDetailResult !is ApiResult.Success || rosterResult !is ApiResult.Success) return
    val canManageChannelMembership = when (member.channelRole) {
        "user" -> {
            val channel = channelDetailResult.data
            // A maxUsers of 0 or less means no limit. With maxUsers 10, a roster of 9 allows it
            // and a roster of 10 does not.
            channel.maxUsers <= 0 || rosterResult.data.size < channel.maxUsers
        }
        "warga_channel" -> {
            val staffCount = rosterResult.data.count { it.role == "staff_channel" }
            // Only "staff_channel" entries are counted against maxStaff. If maxStaff is 0, the
            // result is always false.
            staffCount < channelDetailResult.data.maxStaff
        }
        else -> false
    }
    capacityButton?.visibility = if (canManageChannelMembership) View.VISIBLE else View.GONE
    // The header stays visible for a member who already has a membership, even when capacity is
    // full.
    membershipHeader.visibility = if (canManageChannelMembership || targetHasMembership) View.VISIBLE else View.GONE
}
