/*
 * Sets the PTT intro send remote key to the captured flag each time the object is invoked.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PttIntroSendRemoteEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_PTT_INTRO_SEND_REMOTE] = enabled
    }
}
