/*
 * Saves a pending direct-message draft body in UserDataStore, keyed by the peer id and the local
 * id.
 */
package id.landefen.free

import id.landefen.free.data.UserDataStore

internal suspend fun DirectChatActivity.rememberDraftUntilAck(store: UserDataStore, pid: Int, localId: String, body: String) {
    store.rememberDmPendingDraft(pid, localId, body)
}
