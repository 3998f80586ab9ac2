/*
 * Writes the captured flag under the Bluetooth mic enabled key, overwriting any previous value.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class UseBluetoothMicEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_BLUETOOTH_MIC_ENABLED] = enabled
    }
}
