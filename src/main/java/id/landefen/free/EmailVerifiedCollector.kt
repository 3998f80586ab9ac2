/*
 * Turns each email-verification value from a flow into MainActivity updates: the verify dialog and
 * the transmit status line.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class EmailVerifiedCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(verified: Boolean) {
        // TX status refreshes on true and false; only true closes the dialog.
        if (verified) activity.verifyEmailDialog?.dismiss()
        activity.updateTxStatus()
    }
}
