/*
 * Saves the captured channel number under the last-channel preference key, storing any Int exactly
 * as given.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLastChannel(private val channel: Int) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_LAST_CHANNEL] = channel
    }
}
