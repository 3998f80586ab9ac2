/*
 * Stores the hardware PTT enabled flag, captured at construction, in the given mutable preferences
 * when invoked.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHwPttEnabled(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_HW_PTT_ENABLED] = enabled
    }
}
