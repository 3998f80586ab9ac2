/*
 * Shows the admin channel's subscription expiry on a text view and ignores updates that carry
 * another channel number.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import id.landefen.free.net.AdminChannel
import kotlinx.coroutines.flow.FlowCollector

class ChannelManageSubscriptionCollector(
  private val number: Int,
  private val sub: TextView,
) : FlowCollector<AdminChannel?> {
  override suspend fun emit(ch: AdminChannel?) {
    if (ch == null || ch.number != number) return
    val exp = ch.subscriptionExpireAt
    // A null or blank expiry leaves the view's text and visibility as they were, and status
    // "grace" appends a suffix.
    if (!exp.isNullOrBlank()) {
      val warn = if (ch.subscriptionStatus == "grace") " (tenggang)" else ""
      sub.text = "Admin channel aktif s/d\n${ch.subscriptionExpireAt}$warn"
      sub.visibility = View.VISIBLE
    }
  }
}
