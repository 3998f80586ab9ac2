/*
 * Sets the stereo capture key to the captured flag whenever the edit is invoked on preferences.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class StereoCaptureEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserDataStore.KEY_STEREO_CAPTURE] = enabled
    }
}
