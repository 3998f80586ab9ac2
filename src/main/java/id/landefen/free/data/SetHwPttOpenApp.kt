/*
 * Writes the captured flag to the hardware PTT open-app preference, replacing any value already
 * stored there.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHwPttOpenApp(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_HW_PTT_OPEN_APP] = enabled
    }
}
