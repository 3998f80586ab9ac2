/*
 * Feeds admin channel updates to a subscription-label collector for one channel.
 */
package id.landefen.free

import android.widget.TextView

internal suspend fun MainActivity.collectAdminChannel(number: Int, sub: TextView) {
  authViewModel.adminChannel.collect(ChannelManageSubscriptionCollector(number, sub))
}
