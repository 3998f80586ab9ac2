package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

/** Sukses PIN → reset penghitung + kunci. */
internal fun clearDmPinLock(it: MutablePreferences) {
    // The keys are removed, so the next failure count starts again from zero.
    it.remove(UserDataStore.KEY_DM_PIN_FAILURES)
    it.remove(UserDataStore.KEY_DM_PIN_LOCK_UNTIL)
}
