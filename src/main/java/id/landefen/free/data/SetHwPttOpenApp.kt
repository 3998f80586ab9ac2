package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces the stored flag; other preferences in the same edit are untouched.
 */
private class SetHwPttOpenApp(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_HW_PTT_OPEN_APP] = enabled
    }
}
