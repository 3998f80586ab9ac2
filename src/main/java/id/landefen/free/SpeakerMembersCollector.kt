/*
 * Receives each emitted member list and refreshes one target member's latency, device status and
 * connection route in the supplied views.
 */
package id.landefen.free

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import id.landefen.free.data.ChannelMember

import kotlinx.coroutines.flow.FlowCollector

    internal class SpeakerMembersCollector(
        private val latencyView: TextView,
        private val activity: MainActivity,
        private val networkIcon: ImageView,
        private val batteryIcon: ImageView,
        private val versionView: TextView,
        private val routeView: TextView,
        private val targetId: Int
    ) : FlowCollector<List<ChannelMember>> {
        override suspend fun emit(value: List<ChannelMember>) {
        // If the target is not in the list, member is null. Latency then shows a dash, and an
        // empty route is formatted.
        val member = value.firstOrNull { it.id == targetId }
        val lat = member?.latencyMs ?: 0
        latencyView.text = if (lat > 0) "Latensi: ${lat} ms" else "Latensi: —"
        latencyView.setTextColor(Color.WHITE)
        activity.applyMemberDeviceStatus(member, networkIcon, batteryIcon, versionView)
        val route = member?.connectionRoute.orEmpty()
        val routeText = activity.formatRoute(route)
        // The route text is only reassigned when it differs, so an unchanged route is not
        // rewritten on every emission.
        if (routeView.text.toString() != routeText) routeView.text = routeText
    }
    }
