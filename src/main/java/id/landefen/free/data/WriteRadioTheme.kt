/*
 * Saves a theme's wire value and sets dark mode to the inverse of its isLight flag.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeRadioTheme(theme: RadioTheme) {
    this[UserDataStore.KEY_RADIO_THEME] = theme.wireValue
    this[UserDataStore.KEY_DARK_MODE] = !theme.isLight
}
