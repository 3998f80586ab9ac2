/*
 * Stores a peer's draft snapshot, or clears it when the snapshot is blank.
 */
package id.landefen.free

import id.landefen.free.data.UserDataStore

internal suspend fun saveDmDraftOnDestroy(
    snapshot: String,
    store: UserDataStore,
    pid: Int,
) {
    if (snapshot.isBlank()) {
        store.clearDmDraft(pid)
    } else {
        store.saveDmDraft(pid, snapshot)
    }
}
