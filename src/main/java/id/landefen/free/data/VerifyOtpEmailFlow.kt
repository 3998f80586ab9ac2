/*
 * Exposes the stored OTP verification e-mail as a String flow by collecting the upstream through
 * VerifyOtpEmailFlowCollector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the e-mail pending OTP verification, or an empty string. */
class VerifyOtpEmailFlow(private val upstream: Flow<Preferences>) : Flow<String> {
 	override suspend fun collect(collector: FlowCollector<String>) {
        // Each call builds a fresh collector, so concurrent collections share no state.
        upstream.collect(VerifyOtpEmailFlowCollector(collector))
    }
}
