/*
 * Wraps the Preferences flow as a Flow<Boolean> by collecting it via PttIntroSendRemoteCollector,
 * mirroring every upstream emission one-to-one.
 */
package id.landefen.free.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttIntroSendRemoteFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PttIntroSendRemoteCollector(collector))
    }
}
