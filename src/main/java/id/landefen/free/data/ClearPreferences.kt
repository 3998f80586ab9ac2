/*
 * Wipes every key in the preferences being edited, not only session data.
 */
package id.landefen.free.data

internal fun androidx.datastore.preferences.core.MutablePreferences.clearPreferences() {
    clear()
}
