/*
 * Shows DM PIN settings. With no PIN enabled, it opens the editor straight away to set one.
 * Otherwise it shows an action sheet to change, disable or recover the PIN.
 */
package id.landefen.free

import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.UserDataStore
import kotlinx.coroutines.launch

internal suspend fun showDmPinSettings(
    activity: MainActivity,
    store: UserDataStore,
    onChanged: () -> Unit
) {
    val enabled = store.isDmPinEnabled()
    if (!enabled) {
        // A null title is passed here, while the change path passes its own title.
        activity.showDmPinEditor(store, null, onChanged)
        return
    }
    DmDialogUi.showActionSheet(
        activity,
        "Kunci pesan",
        "Kelola PIN yang melindungi kotak masuk Anda.",
        listOf(
            DmDialogUi.Action("Ubah PIN", "Ganti PIN pesan saat ini", R.drawable.ic_edit_note, onClick = {
                activity.askForCurrentDmPin(store) {
                    // Both changing and disabling ask for the current PIN first and act only in
                    // its callback.
                    activity.showDmPinEditor(store, "Ubah PIN", onChanged)
                }
            }),
            DmDialogUi.Action("Matikan kunci", "Kotak masuk dapat dibuka tanpa PIN", R.drawable.ic_lock_outline, destructive = true, onClick = {
                activity.askForCurrentDmPin(store) {
                    // The callback is not a suspend context, so clearing is launched on the
                    // lifecycle scope, which cancels it if the activity is destroyed.
                    activity.lifecycleScope.launch { clearDmPinAndNotify(store, activity, onChanged) }
                }
            }),
            DmDialogUi.Action("Lupa PIN", "Keluar akun untuk mengatur PIN baru", R.drawable.ic_report_outline, destructive = true, onClick = {
                activity.showDmPinForgotDialog()
            })
        )
    )
}
