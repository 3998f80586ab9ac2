/*
 * Writes the captured Boolean into the PTT intro enabled key of the given preferences, replacing
 * any earlier value.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Single-preference edit functions for [UserDataStore].
 */
internal class PttIntroEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_PTT_INTRO_ENABLED] = enabled
    }
}
