/*
 * Emits the stored OTP verification e-mail for each snapshot, or an empty string when the key is
 * missing.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

    class VerifyOtpEmailFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
     	override suspend fun emit(value: Preferences) {
            downstream.emit(value[UserDataStore.KEY_VERIFY_OTP_EMAIL] ?: "")
        }
    }
