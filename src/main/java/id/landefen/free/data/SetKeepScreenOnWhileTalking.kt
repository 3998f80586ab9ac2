/*
 * Writes the captured flag to the keep-screen-on-while-talking preference each time it is invoked
 * on mutable preferences.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetKeepScreenOnWhileTalking(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_KEEP_SCREEN_ON_WHILE_TALKING] = enabled
    }
}
