/*
 * Requests a verification link for an email and updates the verify dialog from the reply. An
 * already-verified marker marks the account verified and closes the dialog. Any other success
 * stores the address and send time, then re-renders the dialog. An error brings back the input
 * section and shows the message.
 */
package id.landefen.free

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun MainActivity.sendVerifyLink(
    email: String,
    dialog: AlertDialog,
    progress: View,
    inputSection: View,
    status: TextView,
    cooldownText: TextView,
    subtitle: TextView,
    sendBtn: View,
    emailInput: EditText,
) {
    val token = authViewModel.getAccessToken() ?: ""
    when (val res = RakomApi.sendVerifyLink(token, email)) {
        is ApiResult.Success -> {
            // Data is either the already-verified marker or the address the link went to
            if (res.data == "__ALREADY_VERIFIED__") {
                authViewModel.markVerified()
                Toast.makeText(this, "Email sudah terverifikasi!", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } else {
                // A blank reply falls back to the typed address.
                val sentTo = res.data.ifBlank { email }
                authViewModel.setVerifyOtpEmail(sentTo)
                authViewModel.setVerifyOtpSentAt(System.currentTimeMillis())
                showVerifyDialogRender(this, inputSection, progress, cooldownText, subtitle, status, sendBtn, emailInput)
            }
        }
        is ApiResult.Error -> {
            // Hiding the progress view and showing the input lets the user correct the address and
            // retry.
            progress.visibility = View.GONE
            inputSection.visibility = View.VISIBLE
            status.text = res.message
            status.visibility = View.VISIBLE
        }
    }
}
