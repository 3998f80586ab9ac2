/*
 * Turns each AuthState from the auth flow into login UI changes on MainActivity: it closes or
 * opens dialogs, dismisses the Google progress and shows toasts. A Success that carries the
 * sentinel name only moves the login dialog forward. A real Success or Registered closes the
 * dialog and may auto-start the radio. The NeedsLocation, Unverified and Blocked states swap the
 * login dialog for a dedicated one. Every handled branch except Error and CheckingEmail calls
 * resetState before touching the UI.
 */
package id.landefen.free

import android.widget.Toast

import id.landefen.free.data.AuthState

import kotlinx.coroutines.flow.FlowCollector

internal class AuthResultCollector(private val activity: MainActivity) : FlowCollector<AuthState> {
    override suspend fun emit(st: AuthState) {
        // Error and CheckingEmail leave the state unreset; every other handled state calls
        // resetState first.
        when (st) {
            is AuthState.Success -> {
                // Sentinel: email ditemukan → langkah kata sandi, jangan tutup dialog
                if (st.name == "__email_found__") {
                    activity.authViewModel.resetState()
                    // Passing true reports that the email exists; EmailNotFound reaches the same
                    // method with false.
                    activity.showLoginEmailChecked(true)
                } else {
                    activity.authViewModel.resetState()
                    activity.dismissGoogleProgress()
                    activity.loginDialog?.dismiss()
                    // The reference is cleared after dismiss, so later code that tests loginDialog
                    // for null sees no open dialog.
                    activity.loginDialog = null
                    // While location is still required, auto-start is left to the locationRequired
                    // observer once it turns false.
                    if (!activity.authViewModel.locationRequired.value) {
                        // The radio auto-starts only once location is no longer required;
                        // otherwise this step is skipped here.
                        activity.autoStartRadioIfEnabled()
                    }
                }
            }

            is AuthState.Error -> {
                // Error keeps the login dialog open and does not reset the state.
                activity.dismissGoogleProgress()
                Toast.makeText(activity, st.message, Toast.LENGTH_LONG).show()
            }

            is AuthState.NeedsLocation -> {
                // Progress is dismissed and the login dialog closed first, so only the forced
                // location dialog stays on screen. It receives the state's name.
                activity.authViewModel.resetState()
                activity.dismissGoogleProgress()
                activity.loginDialog?.dismiss()
                activity.loginDialog = null
                // The login dialog is closed and cleared before the forced location dialog opens.
                activity.showForcedLocationDialog(st.name)
            }

            is AuthState.Unverified -> {
                activity.authViewModel.resetState()
                // The login button is re-enabled with its label restored before the verify dialog
                // opens.
                activity.loginButton?.apply { isEnabled = true; text = "Masuk" }
                // Unlike the other dialog branches, this one leaves the Google progress and the
                // login dialog as they are.
                activity.showVerifyDialog()
            }

            is AuthState.Blocked -> {
                activity.authViewModel.resetState()
                activity.dismissGoogleProgress()
                activity.loginButton?.apply { isEnabled = true; text = "Masuk" }
                // The appeal dialog is built from the blocked account's email, the server message
                // and the current appeal status.
                activity.showAppealDialog(st.email, st.message, st.appealStatus)
            }

            is AuthState.VerificationSent -> {
                activity.authViewModel.resetState()
                // This branch only confirms with a toast that names the address; no dialog is
                // opened or closed.
                Toast.makeText(activity, "Email verifikasi dikirim ulang ke ${st.email}.", Toast.LENGTH_LONG).show()
            }

            is AuthState.AppealSent -> {
                activity.authViewModel.resetState()
                Toast.makeText(activity, "Banding terkirim. Tunggu peninjauan admin.", Toast.LENGTH_LONG).show()
            }

            is AuthState.EmailNotFound -> {
                activity.authViewModel.resetState()
                // This is the counterpart of the sentinel Success: the same call with false.
                activity.showLoginEmailChecked(false)
            }

            is AuthState.CheckingEmail -> {}
            is AuthState.Registered -> {
                // Same handling as the non-sentinel Success branch.
                activity.authViewModel.resetState()
                activity.dismissGoogleProgress()
                activity.loginDialog?.dismiss()
                activity.loginDialog = null
                if (!activity.authViewModel.locationRequired.value) {
                    activity.autoStartRadioIfEnabled()
                }
            }

            else -> {}
        }
    }
}
