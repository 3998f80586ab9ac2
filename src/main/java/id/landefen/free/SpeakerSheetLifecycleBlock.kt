package id.landefen.free

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.ModerationCapability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the `repeatOnLifecycle { ... }` block inside
 * [MainActivity.showSpeakerActionSheet]. Wires three things:
 * 1. live channel-member updates → latency, network, battery, version and route views
 * 2. live linked-accounts updates → toggle visibility of a button
 * 3. capability changes → dismiss the dialog if it changes underneath us
 */
internal suspend fun CoroutineScope.speakerSheetLifecycleBlock(
    linkedBtn: () -> TextView?,
    activity: MainActivity,
    latencyView: TextView,
    networkIcon: ImageView,
    batteryIcon: ImageView,
    versionView: TextView,
    routeView: TextView,
    targetId: Int,
    dialog: AlertDialog,
    capability: ModerationCapability,
) {
    // ✨ SINKRONISASI LIVE STATS (Read-Only View Updates)
    launch {
        // Each collector gets its own launch because a collect call only returns when its flow
        // completes, so collecting in sequence would hold up the later ones.
        activity.pttViewModel.members.collect(
            SpeakerMembersCollector(
                latencyView,
                activity,
                networkIcon,
                batteryIcon,
                versionView,
                routeView,
                targetId,
            )
        )
    }

    // ✨ Pantau perubahan akun tertaut secara real-time
    if (linkedBtn() != null) {
        launch {
            // The lambda is read again inside the coroutine; if it yields null by then, no watcher
            // is started.
            val lb = linkedBtn() ?: return@launch
            activity.authViewModel.linkedAccounts.collect { accounts ->
                lb.visibility = if (accounts.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    launch {
        activity.pttViewModel.capability.collect { newCap ->
            // A different capability means the actions offered by this sheet are stale.
            if (dialog.isShowing) {
                // Compared with the capability captured when the sheet opened, so an emission
                // equal to it keeps the sheet open.
                if (newCap != capability) {
                    dialog.dismiss()
                }
            }
        }
    }
}
