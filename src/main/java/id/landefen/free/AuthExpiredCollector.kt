/*
 * Handles an auth-expired signal from pttViewModel. It calls consumeAuthExpired first, then turns
 * off the power intent, the toggle and the radio, and finally shows the login dialog.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class AuthExpiredCollector(
    private val activity: MainActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions are ignored.
        if (value) {
            activity.pttViewModel.consumeAuthExpired()
            // Power and radio are switched off before the login dialog appears.
            activity.powerIntent = false
            activity.setToggleChecked(false)
            activity.applyRadioState(false)
            activity.showLoginDialog()
        }
    }
}
