/*
 * Saves the captured Long timestamp under the verify OTP sent-at key, written unchanged.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class VerifyOtpSentAtEdit(private val timestamp: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_VERIFY_OTP_SENT_AT] = timestamp
    }
}
