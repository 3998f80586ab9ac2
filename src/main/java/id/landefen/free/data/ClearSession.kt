/*
 * Removes the user's profile, tokens, DM flags and verification OTP fields from preferences in one
 * edit, so no partial sign-out state is written; keys not listed stay as they are.
 */
package id.landefen.free.data

// Hapus semua key sesi di dalam edit transaction.
internal fun androidx.datastore.preferences.core.MutablePreferences.clearSession() {
    // Removing an absent key does nothing, so this can run on an already cleared store.
    listOf(
        UserDataStore.KEY_NAME, UserDataStore.KEY_EMAIL,
        UserDataStore.KEY_ROLE, UserDataStore.KEY_CUSTOM_ID_EXPIRE,
        UserDataStore.KEY_CUSTOM_ID_ACTIVE, UserDataStore.KEY_DM_CAN_SEND,
        UserDataStore.KEY_DM_TRIAL_STATE, UserDataStore.KEY_DM_TRIAL_EXPIRE,
        UserDataStore.KEY_BIO, UserDataStore.KEY_AVATAR_PATH,
        UserDataStore.KEY_ACCESS_TOKEN, UserDataStore.KEY_REFRESH_TOKEN,
        UserDataStore.KEY_WS_TOKEN, UserDataStore.KEY_IS_VERIFIED,
        UserDataStore.KEY_DM_ENABLED, UserDataStore.KEY_VERIFY_OTP_SENT_AT,
        UserDataStore.KEY_VERIFY_OTP_EMAIL,
    ).forEach { remove(it) }
}
