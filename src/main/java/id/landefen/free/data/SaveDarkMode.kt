/*
 * Sets dark mode and keeps the radio theme in step: dark gives PREMIUM, light gives LIGHT.
 */
package id.landefen.free.data

internal fun androidx.datastore.preferences.core.MutablePreferences.saveDarkMode(isDark: Boolean) {
    this[UserDataStore.KEY_DARK_MODE] = isDark
    this[UserDataStore.KEY_RADIO_THEME] =
        (if (isDark) RadioTheme.PREMIUM else RadioTheme.LIGHT).wireValue
}
