/*
 * Requests a reset OTP for the email and moves the forgot-password form from step one to step two
 * when the server accepts. The trigger's original label is restored in both cases, but the trigger
 * is re-enabled only on error. On success a 60-second resend countdown starts through the shared
 * timer holder and resend button.
 */
package id.landefen.free

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import kotlin.jvm.internal.Ref

import android.os.CountDownTimer

internal suspend fun MainActivity.forgotPasswordSendOtp(
    email: String,
    trigger: TextView,
    original: CharSequence,
    step1: LinearLayout,
    step2: LinearLayout,
    subtitle: TextView,
    resendTimer: Ref.ObjectRef<CountDownTimer?>,
    btnResend: TextView,
    errorView: TextView,
) {
    val result = RakomApi.forgotPassword(email)
    trigger.text = original
    when (result) {
        is ApiResult.Success -> {
            step1.visibility = View.GONE
            step2.visibility = View.VISIBLE
            subtitle.text = "Kode OTP telah dikirim ke $email. " +
                    "Periksa kotak masuk email Anda — jika tidak ada, periksa folder Spam. " +
                    "Masukkan kode OTP yang Anda terima."
            Toast.makeText(this, "OTP dikirim ke email Anda", Toast.LENGTH_SHORT).show()
            // The Ref is passed on, so the countdown timer is kept in state the caller also holds.
            startResendCountdown(resendTimer, btnResend, 60)
        }
        is ApiResult.Error -> {
            // Only failure re-enables the trigger; on success step one is hidden and its button
            // stays disabled.
            trigger.isEnabled = true
            showDialogError(errorView, result.message)
        }
    }
}
