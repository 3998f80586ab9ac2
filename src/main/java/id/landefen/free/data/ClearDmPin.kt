/*
 * Removes the stored DM PIN hash, salt, failure count and lockout time together.
 */
package id.landefen.free.data

internal fun androidx.datastore.preferences.core.MutablePreferences.clearDmPin() {
    remove(UserDataStore.KEY_DM_PIN_HASH)
    remove(UserDataStore.KEY_DM_PIN_SALT)
    remove(UserDataStore.KEY_DM_PIN_FAILURES)
    remove(UserDataStore.KEY_DM_PIN_LOCK_UNTIL)
}
