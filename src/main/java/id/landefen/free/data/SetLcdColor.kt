/*
 * Stores the captured LCD color string exactly as given, with no check of its format before
 * writing.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLcdColor(private val color: String) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_LCD_COLOR] = color
    }
}
