/*
 * Decides whether opening the direct-message inbox must first pass PIN entry: only mode "inbox"
 * with the PIN enabled goes through the prompt, which is handed openInbox as its follow-up.
 */
package id.landefen.free

import id.landefen.free.data.UserDataStore

suspend fun MainActivity.dmInboxPinGate(mode: String, store: UserDataStore, openInbox: () -> Unit) {
    if (mode == "inbox") {
        if (store.isDmPinEnabled()) {
            askForCurrentDmPin(
                store,
                "Pesan terkunci",
                "Masukkan PIN untuk membuka kotak masuk.",
                "Buka",
                forceEntry = true,
                after = openInbox
            )
        } else {
            openInbox()
        }
    } else {
        openInbox()
    }
}
