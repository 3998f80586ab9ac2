/*
 * Stores a DM PIN salt and hash in a DataStore edit as single-line NO_WRAP Base64 strings.
 */
package id.landefen.free.data

import android.util.Base64

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDmPin(
    private val salt: ByteArray,
    private val hash: ByteArray
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_DM_PIN_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
        prefs[UserDataStore.KEY_DM_PIN_HASH] = Base64.encodeToString(hash, Base64.NO_WRAP)
        // Removing the failure count and lock time means a newly set PIN starts with no recorded
        // failures or lockout.
        prefs.remove(UserDataStore.KEY_DM_PIN_FAILURES)
        prefs.remove(UserDataStore.KEY_DM_PIN_LOCK_UNTIL)
    }
}
