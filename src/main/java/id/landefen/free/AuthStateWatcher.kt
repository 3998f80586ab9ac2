package id.landefen.free

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

/**
 * Drives [activity]'s register loading/state wiring: collects
 * [AuthViewModel.authState] and dismisses the dialog when sign-up completes.
 */
internal class AuthStateWatcher(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val job: Ref.ObjectRef<Job?>,
    private val error2: TextView?,
    private val btnRegister: TextView,
) {
    suspend fun watch() {
        // A fresh flag per watch, so the first Idle here never closes the dialog.
        val wasLoading = Ref.BooleanRef()
        // The collector cancels job itself once registration ends.
        activity.authViewModel.authState.collect(
            AuthStateCollector(wasLoading, dialog, job, error2, btnRegister),
        )
    }
}
