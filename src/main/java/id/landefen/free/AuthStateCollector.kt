package id.landefen.free

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.AuthState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/** Watches the auth state and dismisses the dialog or shows the error once registration finishes. */
internal class AuthStateCollector(
    private val wasLoading: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val job: Ref.ObjectRef<Job?>,
    private val error2: TextView?,
    private val btnRegister: TextView,
) : FlowCollector<AuthState> {
    /**
     * [wasLoading] is set once a Loading state has been seen; an Idle state observed
     * before that is ignored.
     */

    override suspend fun emit(state : AuthState) {
        when (state) {
            is AuthState.Loading -> {
                wasLoading.element = true
            }
            is AuthState.Idle -> {
                // An Idle before any Loading is the starting state, not a finished registration,
                // so it must not close the dialog.
                if (wasLoading.element) {
                    dialog.dismiss(); job.element?.cancel()
                }
            }
            is AuthState.Error -> {
                // error2 must be non-null here or this throws. A blank message falls back to the
                // default text, and the button is restored for a retry.
                MainActivity.showFormError(error2!!, state.message.ifBlank { "Pendaftaran gagal. Coba lagi." }); btnRegister.isEnabled =
                    true; btnRegister.text = "Daftar"; job.element?.cancel()
            }
            else -> {
                // Any other state also ends registration: dismiss and stop collecting.
                dialog.dismiss(); job.element?.cancel()
            }
        }
    }
}
