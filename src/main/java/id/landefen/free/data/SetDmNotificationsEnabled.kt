/*
 * Writes one flag into three DataStore keys, so DM notifications, sound and vibration are switched
 * together.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDmNotificationsEnabled(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // All three keys always get the same value, so an earlier separate sound or vibration
        // choice is overwritten.
        prefs[UserDataStore.KEY_DM_NOTIFICATIONS] = enabled
        prefs[UserDataStore.KEY_DM_SOUND] = enabled
        prefs[UserDataStore.KEY_DM_VIBRATE] = enabled
    }
}
