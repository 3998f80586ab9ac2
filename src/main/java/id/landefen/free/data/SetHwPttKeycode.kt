/*
 * Stores the given key code under the hardware PTT key code preference, writing any Int unchanged.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

// Hardware PTT Preferences mutators
internal class SetHwPttKeycode(private val keycode: Int) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_HW_PTT_KEYCODE] = keycode
    }
}
