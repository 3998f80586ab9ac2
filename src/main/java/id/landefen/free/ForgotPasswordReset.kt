/*
 * Sends the email, OTP and new password to the server and restores the reset button before looking
 * at the result. On success it closes the dialog, stores the email in pendingEmail and opens the
 * login dialog; on failure the server message is shown in the dialog's error view.
 */
package id.landefen.free

import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.forgotPasswordReset(
    email: String,
    otp: String,
    newPass: String,
    btnReset: TextView,
    createPassword: Boolean,
    dialog: AlertDialog,
    errorView: TextView,
) {
    val result = RakomApi.resetPassword(email, otp, newPass)
    // The button is re-enabled for both outcomes, and its label depends on whether a first
    // password is being created or an old one reset.
    btnReset.isEnabled = true
    btnReset.text = if (createPassword) "SIMPAN PASSWORD" else "RESET PASSWORD"
    when (result) {
        is ApiResult.Success -> {
            val successMsg = if (createPassword) {
                "Password berhasil dibuat. Silakan login."
            } else {
                "Password berhasil diubah. Silakan login."
            }
            Toast.makeText(this, successMsg, Toast.LENGTH_LONG).show()
            dialog.dismiss()
            pendingEmail = email
            showLoginDialog()
        }
        is ApiResult.Error -> showDialogError(errorView, result.message)
    }
}
