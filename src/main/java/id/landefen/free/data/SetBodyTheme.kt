/*
 * Stores the given theme string under the body-theme key of a DataStore preferences edit.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBodyTheme(private val theme: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_BODY_THEME] = theme
    }
}
