/*
 * Counts a wrong DM PIN in preferences and reports through a shared flag whether this failure
 * started a lock.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

/** Gagal PIN → hitung; ≥ 5 → kunci 30 detik + reset penghitung. */
internal fun recordDmPinFailure(current: MutablePreferences, now: Long, locked: Ref.BooleanRef) {
    val failures = (current[UserDataStore.KEY_DM_PIN_FAILURES] ?: 0) + 1
    // For example, a stored 4 makes this 5. The counter resets to 0, the lock runs 30000 past now,
    // and locked is set for the caller.
    if (failures >= 5) {
        current[UserDataStore.KEY_DM_PIN_FAILURES] = 0
        current[UserDataStore.KEY_DM_PIN_LOCK_UNTIL] = now + 30000L
        locked.element = true
    } else {
        current[UserDataStore.KEY_DM_PIN_FAILURES] = failures
    }
}
