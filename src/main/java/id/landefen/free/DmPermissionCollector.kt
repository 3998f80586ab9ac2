/*
 * Applies each emitted permission set to the chat screen. A "dm" entry forbids sending even when
 * entitled, then the banner redraws.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

class DmPermissionCollector(private val act: DirectChatActivity) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        act.dmPermissionDenied = value.contains("dm")
        act.canSendDm = act.dmEntitled && !act.dmPermissionDenied
        act.applyBanner()
    }
}
