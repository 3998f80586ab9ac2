/*
 * Saves a new DM PIN while the pad shows a loading state. On success it closes the dialog, shows a
 * toast and notifies the caller; on failure it restores the pad and shows an error.
 */
package id.landefen.free

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.UserDataStore
import kotlinx.coroutines.delay

internal suspend fun saveDmPinAndClose(
    pinPad: DmPinPad,
    store: UserDataStore,
    initial: String,
    dialog: AlertDialog,
    activity: MainActivity,
    onChanged: () -> Unit,
    error: TextView
) {
    pinPad.setLoading(true, "Simpan")
    val started = SystemClock.elapsedRealtime()
    val saved = store.setDmPin(initial)
    // Keep the loading state visible for at least 450 ms.
    val delayMs = 450L - (SystemClock.elapsedRealtime() - started)
    // For example, a save that takes 120 ms waits another 330 ms, and one that takes 450 ms or
    // longer waits nothing.
    if (delayMs > 0L) delay(delayMs)
    if (saved) {
        dialog.dismiss()
        Toast.makeText(activity, "Kunci pesan diaktifkan", Toast.LENGTH_SHORT).show()
        onChanged()
        return
    }
    // On failure the dialog stays open so the user can try again.
    pinPad.setLoading(false, "Simpan")
    error.text = "PIN tidak valid."
    error.visibility = View.VISIBLE
}
