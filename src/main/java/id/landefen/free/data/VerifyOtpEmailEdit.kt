/*
 * Stores the captured email string under the verify OTP email key, replacing the prior entry.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class VerifyOtpEmailEdit(private val email: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_VERIFY_OTP_EMAIL] = email
    }
}
