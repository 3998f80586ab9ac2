/*
 * Writes the captured keep-screen-on flag into the given mutable preferences, replacing any value
 * already there.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetKeepScreenOn(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_KEEP_SCREEN_ON] = enabled
    }
}
