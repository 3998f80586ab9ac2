/*
 * Forwards each latency value of a flow to MainActivity.applyLatency, which redraws the ping text
 * and the signal bars.
 */
package id.landefen.free

import kotlinx.coroutines.flow.FlowCollector

internal class LatencyCollector(
    private val activity: MainActivity,
) : FlowCollector<Int> {
    /**
     * The value is passed unchanged, with no range check or conversion here.
     */
    override suspend fun emit(value: Int) {
        activity.applyLatency(value)
    }
}
