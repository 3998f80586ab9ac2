/*
 * Keeps one DM draft per peer id, under the key that dmDraftKey gives.
 */
package id.landefen.free.data

internal fun androidx.datastore.preferences.core.MutablePreferences.saveDmDraft(
    store: UserDataStore,
    peerId: Int,
    text: String,
) {
    // Whitespace-only text counts as blank, so it removes the draft instead of saving it.
    if (text.isBlank()) remove(store.dmDraftKey(peerId))
    else this[store.dmDraftKey(peerId)] = text
}
