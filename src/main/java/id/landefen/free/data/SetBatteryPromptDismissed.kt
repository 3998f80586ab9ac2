/*
 * Writes the battery-prompt-dismissed flag into a DataStore preferences edit when invoked as a
 * suspend function.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBatteryPromptDismissed(private val dismissed: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_BATTERY_PROMPT_DISMISSED] = dismissed
    }
}
