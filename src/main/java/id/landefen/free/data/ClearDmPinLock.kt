/*
 * Clears the DM PIN failure counter and lock time, ending any lockout after a correct PIN.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

/** Sukses PIN → reset penghitung + kunci. */
internal fun clearDmPinLock(prefs: MutablePreferences) {
    prefs.remove(UserDataStore.KEY_DM_PIN_FAILURES)
    prefs.remove(UserDataStore.KEY_DM_PIN_LOCK_UNTIL)
}
