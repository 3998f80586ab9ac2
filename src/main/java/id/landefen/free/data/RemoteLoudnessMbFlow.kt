/*
 * Exposes the remote loudness preference as an Int flow by wrapping each collector in
 * RemoteLoudnessMbFlowCollector.
 */
package id.landefen.free.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Emits the remote loudness setting once per preferences snapshot.
 */
class RemoteLoudnessMbFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RemoteLoudnessMbFlowCollector(collector))
    }
}
