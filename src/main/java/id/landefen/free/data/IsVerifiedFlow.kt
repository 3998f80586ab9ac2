/*
 * Exposes the verified flag as a Boolean flow; each collect subscribes to the source through a new
 * IsVerifiedCollector that does the mapping.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** User sudah diverifikasi? (default false = belum diverifikasi). */
class IsVerifiedFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsVerifiedCollector(collector))
    }
}
