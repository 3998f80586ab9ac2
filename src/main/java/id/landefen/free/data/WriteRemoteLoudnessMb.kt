/*
 * Stores the remote loudness clamped to 0..3500, so 4000 is saved as 3500.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeRemoteLoudnessMb(mb: Int) {
    this[UserDataStore.KEY_REMOTE_LOUDNESS_MB] = mb.coerceIn(0, 3500)
}
