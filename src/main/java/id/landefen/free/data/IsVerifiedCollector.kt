/*
 * Forwards the verified flag from each Preferences snapshot to the downstream collector.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** User sudah diverifikasi? (default false = belum diverifikasi). */
class IsVerifiedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits false, so a never-saved state counts as not verified.
        downstream.emit(value[UserDataStore.KEY_IS_VERIFIED] ?: false)
    }
}
