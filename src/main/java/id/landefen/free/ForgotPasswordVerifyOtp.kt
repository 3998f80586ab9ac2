/*
 * Checks the step-two OTP for this email with the server and restores the Lanjut button either
 * way. On success the form advances to step three for the new password; otherwise the error
 * message is shown.
 */
package id.landefen.free

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

internal suspend fun MainActivity.forgotPasswordVerifyOtp(
    email: String,
    otp: String,
    btnVerifyOtp: TextView,
    step2: LinearLayout,
    step3: LinearLayout,
    subtitle: TextView,
    errorView: TextView,
) {
    val result = RakomApi.verifyResetOtp(email, otp)
    btnVerifyOtp.isEnabled = true
    btnVerifyOtp.text = "Lanjut"
    when (result) {
        is ApiResult.Success -> {
            step2.visibility = View.GONE
            step3.visibility = View.VISIBLE
            subtitle.text = "Kode OTP terverifikasi. Buat password baru Anda."
        }
        is ApiResult.Error -> showDialogError(errorView, result.message)
    }
}
