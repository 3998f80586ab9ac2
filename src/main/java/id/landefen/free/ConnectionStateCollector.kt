/*
 * Tracks whether the radio link is CONNECTED. On a change it updates the activity flag, stops
 * typing and cancels voice recording on disconnect, then redraws the banner and subtitle.
 */
package id.landefen.free

import id.landefen.free.data.PttConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val activity: DirectChatActivity,
) : FlowCollector<PttConnectionState> {
    override suspend fun emit(value: PttConnectionState) {
        val connected = value == PttConnectionState.CONNECTED
        // Repeated states are ignored, so the teardown runs once per transition.
        if (connected == activity.radioConnected) return
        activity.radioConnected = connected
        if (!connected) {
            activity.stopLocalTyping()
            activity.peerTypingTimeoutJob?.cancel()
            activity.peerTyping = false
            activity.cancelVoiceRecording("Koneksi radio terputus. Rekaman dibatalkan.")
        }
        activity.applyBanner()
        activity.updateSubtitle()
    }
}
