/*
 * Writes the captured verification flag under the verified key, replacing any earlier value.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetIsVerified(private val verified: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        p[UserDataStore.KEY_IS_VERIFIED] = verified
    }
}
