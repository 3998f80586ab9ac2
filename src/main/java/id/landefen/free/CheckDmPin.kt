/*
 * Checks an entered PIN against the activity's store from a coroutine and holds the outcome until
 * at least 450 ms after the check began. A successful PIN, or no configured PIN, closes the dialog
 * and calls onVerified; otherwise the pad is re-enabled with an error.
 */
package id.landefen.free

import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.DmPinCheck
import kotlinx.coroutines.delay

/**
 * Memeriksa PIN yang dimasukkan; hasilnya ditampilkan paling cepat 450 ms
 * setelah pemeriksaan dimulai.
 */
internal suspend fun checkDmPin(
    activity: DmInboxActivity,
    enteredPin: String,
    dialog: AlertDialog,
    onVerified: () -> Unit,
    pinPad: DmPinPad,
    error: TextView
) {
    val startedAt = SystemClock.elapsedRealtime()
    val result = activity.store.verifyDmPin(enteredPin)
    // A 120 ms check waits 330 ms more, while a check over 450 ms gives a negative value and no
    // delay.
    val remainingMs = 450L - (SystemClock.elapsedRealtime() - startedAt)
    if (remainingMs > 0L) delay(remainingMs)
    when (result) {
        DmPinCheck.Success,
        DmPinCheck.NotConfigured -> {
            dialog.dismiss()
            onVerified()
        }
        is DmPinCheck.Locked -> {
            pinPad.setLoading(false, "Buka")
            activity.showPinError(error, "Tunggu ${result.remainingSeconds} detik sebelum mencoba lagi.")
        }
        DmPinCheck.Incorrect -> {
            pinPad.setLoading(false, "Buka")
            pinPad.clear()
            activity.showPinError(error, "PIN salah. Coba lagi.")
        }
    }
}
